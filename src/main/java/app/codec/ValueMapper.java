/*
 * Maps an int key with data, or an int key alone, to a result.
 */
package app.codec;

public interface ValueMapper<T, R> {

    R encode(int what, T data);

    R decode(int what);

}
