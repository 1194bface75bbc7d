/*
 * Contract for building a typed value from a byte array and two ints.
 */
package app.codec;

public interface ByteDecoder<T> {

    T decodeBytes(byte[] bArr, int i, int i2);

}
