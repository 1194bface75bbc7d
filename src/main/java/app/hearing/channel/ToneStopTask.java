/*
 * Reports the end of a pulse series, reading the owner's params when it runs rather than when it
 * is scheduled.
 */
package app.hearing.channel;

class ToneStopTask implements Runnable {

    final PureTone owner;

    ToneStopTask(PureTone owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dispatch(4, owner.params);
    }
}
