/*
 * Single-method callback that hands an int code to its implementer.
 */
package app.callback;

public interface IntCallback {

    void onCode(int code);

}
