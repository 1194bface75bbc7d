/*
 * Adapts the MessageCallback interface so that every received Message is passed unchanged to
 * Activity.handlePollMessage.
 */
package com.beldero.hear.app.aid.func;

import android.os.Message;

import app.callback.MessageCallback;

class MessageHandler implements MessageCallback {
  private final Activity activity;

  MessageHandler (Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onMessage (Message message) {
    activity.handlePollMessage(message);
  }
}
