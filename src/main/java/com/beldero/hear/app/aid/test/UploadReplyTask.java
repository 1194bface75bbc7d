/*
 * Carries the upload's answer back to the result holder: it reaches the holder through the
 * listener's owner field and delivers a code-1 bundle.
 */
package com.beldero.hear.app.aid.test;

/**
 * Runs on the UI thread once the upload server has answered: the upload path sends no save code
 * of its own, so this finishes the save (code 1 with the records), whatever the server said.
 */
class UploadReplyTask implements Runnable {

    final UploadResultListener listener;

    UploadReplyTask(UploadResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final ResultFragment.ToneResultHolder owner = listener.owner;
        // Skipped once the holder is destroyed.
        if (owner.destroyed) return;
        owner.deliver(owner.createBundle(1));
    }
}
