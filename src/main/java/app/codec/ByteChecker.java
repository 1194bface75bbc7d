/*
 * Contract for checking byte arrays, array positions, int flags and typed matches.
 */
package app.codec;

public interface ByteChecker<T> {

    boolean validateBytes(byte[] bArr);

    boolean validateBytesAt(byte[] bArr, int i);

    boolean matches(int i, T t);

    boolean validateFlag(int i);

}
