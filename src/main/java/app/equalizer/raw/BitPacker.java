/*
 * Packs fixed-width fields into big-endian 16-bit words and unpacks them, filling each word from
 * its low bit upward. The constructor fixes the field width, the starting bit offset used by the
 * one-argument forms, and how many fields unpack returns.
 */
package app.equalizer.raw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

class BitPacker {
    private int marker;
    private int shift;
    private int bitWidth;
    private int count;

    BitPacker(int marker, int shift, int bitWidth, int count) {
        this.marker = marker;
        this.shift = shift;
        this.bitWidth = bitWidth;
        this.count = count;
    }

    byte[] pack(short[] values) {
        return pack(values, shift);
    }

    byte[] pack(short[] values, int bitStart) {
        // Size rounds up to whole words: 5 values of 6 bits from bit 0 need 30 bits, so
        // (30 + 15) / 16 = 2 words, 4 bytes.
        ByteBuffer buffer = ByteBuffer.allocate((bitStart + values.length * bitWidth + 15) / 16 * 2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        int accumulator = 0;
        int currentOffset = bitStart;
        for (int i = 0; i < values.length; i++) {
            // Bits that run past bit 15 stay in the accumulator and become the start of the next
            // word once it is shifted down by 16.
            accumulator |= values[i] << currentOffset;
            currentOffset += bitWidth;
            if (currentOffset >= 16) {
                shortBuffer.put((short) (accumulator & 65535));
                accumulator >>>= 16;
                currentOffset -= 16;
            }
        }
        // A partly filled last word is still written; empty values starting at bit 0 give an empty
        // array.
        if (currentOffset > 0) {
            shortBuffer.put((short) (accumulator & 65535));
        }
        return buffer.array();
    }

    short[] unpack(byte[] source) {
        return unpack(source, shift);
    }

    short[] unpack(byte[] source, int bitStart) {
        // Needs at least count times bitWidth bits of input, e.g. 5 fields of 6 bits need 4 bytes.
        if (source.length * 8 < count * bitWidth) {
            throw new IllegalArgumentException("輸入資料不足");
        }
        ByteBuffer buffer = ByteBuffer.wrap(source);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        int accumulator = (shortBuffer.get() & 65535) >>> bitStart;
        int availableBits = 16 - bitStart;
        short mask = (short) ((1 << bitWidth) - 1);
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            // A new word is loaded only when fewer than bitWidth bits remain: width 6 from bit 0
            // reads bits 0-5 and 6-11, then 12-17 across two words.
            if (availableBits < bitWidth) {
                accumulator |= (shortBuffer.get() & 65535) << availableBits;
                availableBits += 16;
            }
            result[i] = (short) (accumulator & mask);
            accumulator >>>= bitWidth;
            availableBits -= bitWidth;
        }
        return result;
    }
}
