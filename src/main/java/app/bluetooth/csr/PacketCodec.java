/*
 * Builds outgoing frames and decodes status and event codes. The build methods all lead to
 * encodePacket: buildEmptyPacket passes no payload, buildPacket adds flags 0, buildPacketWithFlags
 * takes the length from the array, and buildPacketWithLength sends a prefix. StatusCode and
 * EventType map a payload byte to a constant by ordinal. The hex helpers format bytes and words as
 * fixed-width upper-case text.
 */
package app.bluetooth.csr;

import app.protocol.packet.error.TransportException;

class PacketCodec {

    /**
     * Constants are decoded by position, so their order must match the codes the peer sends;
     * inserting or reordering one shifts every later value.
     */
    public enum StatusCode {
        SUCCESS, NOT_SUPPORTED, NOT_AUTHENTICATED, INSUFFICIENT_RESOURCES, AUTHENTICATING, INVALID_PARAMETER, INCORRECT_STATE, IN_PROGRESS;
        private static final StatusCode[] VALUES = values();

        /**
         * Returns null outside 0..7, including for negative bytes.
         */
        public static StatusCode of(int i) {
            if (i < 0 || i >= VALUES.length) {
                return null;
            }
            return VALUES[i];
        }
    }

    public enum EventType {
        START, RSSI_LOW_THRESHOLD, RSSI_HIGH_THRESHOLD, BATTERY_LOW_THRESHOLD, BATTERY_HIGH_THRESHOLD, DEVICE_STATE_CHANGED, PIO_CHANGED, DEBUG_MESSAGE, BATTERY_CHARGED, CHARGER_CONNECTION, CAPSENSE_UPDATE, USER_ACTION, SPEECH_RECOGNITION, AV_COMMAND, REMOTE_BATTERY_LEVEL, KEY, DFU_STATE, UART_RECEIVED_DATA, VMU_PACKET;
        private static final EventType[] VALUES = values();

        public static EventType of(int i) {
            if (i < 0 || i >= VALUES.length) {
                return null;
            }
            return VALUES[i];
        }
    }

    /**
     * Masks to unsigned first, so byte -1 prints "FF" and not a sign-extended value.
     */
    public static String toHexByte(byte b) {
        return String.format("%02X", b & 255);
    }

    /**
     * Keeps only the low 16 bits, so 0x18003 prints "8003".
     */
    public static String toHexShort(int i) {
        return String.format("%04X", 65535 & i);
    }

    public static byte[] buildEmptyPacket(int vendorId, int commandWord) throws TransportException {
        return buildPacket(vendorId, commandWord, null);
    }

    public static byte[] buildPacket(int vendorId, int commandWord, byte[] payload) throws TransportException {
        return buildPacketWithFlags(vendorId, commandWord, payload, (byte) 0);
    }

    public static byte[] buildPacketWithFlags(int vendorId, int commandWord, byte[] payload, byte flags) throws TransportException {
        // A null payload is sent as zero length and is never read.
        return encodePacket(vendorId, commandWord, payload, payload == null ? 0 : payload.length, flags);
    }

    /**
     * Only the first payloadLen bytes of payload are sent; payload must hold at least that many.
     */
    public static byte[] buildPacketWithLength(int vendorId, int commandWord, byte[] payload, int payloadLen) throws TransportException {
        return encodePacket(vendorId, commandWord, payload, payloadLen, (byte) 0);
    }

    /**
     * Layout: 0xFF, 1, flags, payload length, vendor hi/lo, command hi/lo, payload, then one XOR byte
     * if flags bit 0 is set. A 4-byte payload with bit 0 set gives 4 + 8 + 1 = 13 bytes.
     */
    public static byte[] encodePacket(int vendorId, int commandWord, byte[] payload, int payloadLen, byte flags) throws TransportException {
        // The length byte holds at most 254; a longer payload throws before any allocation.
        if (payloadLen > 254) {
            throw new TransportException(TransportException.ErrorCode.ILLEGAL_ARGUMENTS_PAYLOAD_LENGTH_TOO_LONG);
        }
        boolean hasTrailer = (flags & 1) != 0;
        int headerSize = 5;
        int trailerSize = hasTrailer ? 1 : 0;
        // The 3 plus the 5-byte header make up the 8 fixed bytes that Packet.parse skips.
        int totalSize = payloadLen + 3 + headerSize + trailerSize;
        
        byte[] packet = new byte[totalSize];
        int pos = 0;
        
        packet[pos++] = -1; // 0xFF
        packet[pos++] = 1;
        packet[pos++] = flags;
        packet[pos++] = (byte) payloadLen;
        // Only the low 16 bits of vendor and command are written, high byte first.
        packet[pos++] = (byte) (vendorId >> 8); // vendor hi
        packet[pos++] = (byte) vendorId; // vendor lo
        packet[pos++] = (byte) (commandWord >> 8); // command hi
        packet[pos++] = (byte) commandWord; // command lo
        
        int j = 0;
        while (j < payloadLen) {
            packet[pos++] = payload[j];
            j++;
        }
        
        if (hasTrailer) {
            byte checksum = 0;
            // The XOR covers the 0xFF start byte and the header as well as the payload.
            int checksumStart = totalSize - 1;
            int k = 0;
            while (k < checksumStart) {
                checksum = (byte) (checksum ^ packet[k]); // XOR everything before the trailer
                k++;
            }
            packet[checksumStart] = checksum;
        }
        return packet;
    }
}
