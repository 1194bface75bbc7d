/*
 * One-method release contract; MainThreadHandler and PollThread ignore calls after the first.
 */
package app.codec;

public interface Recyclable {

    public void recycle();

}
