/*
 * Decodes one received frame in the layout that PacketCodec.encodePacket writes. The constructor
 * parses at once, storing the 16-bit vendor and command words and copying the payload, and the
 * accessors read from these fields. Bit 15 of the command word marks an acknowledgement whose
 * first payload byte is a StatusCode, while vendor 10 with command word 16387 carries an
 * EventType.
 */
package app.bluetooth.csr;

class Packet {
    private int commandWord = 0;
    private byte[] payload = null;
    private int vendorId = 32766;

    Packet(byte[] data, int length) {
        parse(data, length);
    }

    /**
     * Payload length is the length argument minus the 8 header bytes, less one more when flag bit
     * 0 marks a trailing check byte; for example, 13 gives 4. Byte 3 is not read. A length of 8 or
     * less leaves payload null.
     */
    private void parse(byte[] data, int length) {
        int flagsByte = data[2];
        int bodyOff = 8;
        int payloadLen = length - bodyOff;
        if ((flagsByte & 1) != 0) {
            payloadLen--;
        }
        this.vendorId = readUint16(data, 4);
        this.commandWord = readUint16(data, 6);
        if (payloadLen > 0) {
            this.payload = new byte[payloadLen];
            for (int i = 0; i < payloadLen; i++) {
                this.payload[i] = data[bodyOff + i];
            }
        }
    }

    /**
     * Reads big-endian and gives 0 when the frame is too short.
     */
    private int readUint16(byte[] bytes, int off) {
        try {
            return ((bytes[off] & 255) << 8) | (bytes[off + 1] & 255);
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Tests payload byte 1, not the flags byte of the header.
     */
    public boolean isFlagSet() {
        return hasFlag(1);
    }

    public boolean hasFlag(int index) {
        return getPayloadByte(index) != 0;
    }

    public int getCommandId() {
        // Drops bit 15, which isAcknowledgement reads, e.g. 0x8003 gives 3.
        return this.commandWord & Short.MAX_VALUE;
    }

    /**
     * Returns the signed byte, so 0x80 gives -128. An index out of range also gives 0, so a zero
     * byte and a missing byte look the same.
     */
    public int getPayloadByte(int idx) {
        // A packet without payload has no bytes to read
        if (this.payload == null) {
            return 0;
        }
        try {
            return this.payload[idx];
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    public int getCommandWord() {
        return this.commandWord;
    }

    /**
     * Compares the whole word, acknowledgement bit included, and also requires vendor 10.
     */
    public boolean matchesCommandWord(int commandWord) {
        return isCsrVendor() && this.commandWord == commandWord;
    }

    public PacketCodec.EventType getEventType() {
        byte[] bytes = this.payload;
        // Events come only from vendor 10 with command word 16387.
        if (bytes == null || bytes.length == 0 || !matchesCommandWord(16387)) {
            return null;
        }
        return PacketCodec.EventType.of(this.payload[0]);
    }

    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * The vendor is not checked here; a first byte of 0 gives SUCCESS.
     */
    public PacketCodec.StatusCode getStatusCode() {
        byte[] bytes = this.payload;
        if (bytes == null || bytes.length == 0 || !isAcknowledgement()) {
            return null;
        }
        return PacketCodec.StatusCode.of(this.payload[0]);
    }

    public int getVendorId() {
        return this.vendorId;
    }

    public boolean isAcknowledgement() {
        return (this.commandWord & 32768) != 0;
    }

    public boolean isCsrVendor() {
        return this.vendorId == 10;
    }
}
