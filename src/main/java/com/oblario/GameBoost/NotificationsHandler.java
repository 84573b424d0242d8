/*
 * Runs inside the push service. Each incoming message records its request kind in state and then
 * asks the service to send that request, and messages with any other what are ignored.
 */
package com.oblario.GameBoost;

import android.os.Handler;
import android.os.Message;

/**
 * Takes the register and unregister messages that PushRegistrar sends to the bound service, and
 * keeps which request is in progress until its answer arrives.
 */
final class NotificationsHandler extends Handler {

  enum State { STATE_NONE, STATE_REGISTERING, STATE_UNREGISTERING }

  static final int MSG_REGISTER = 1;
  static final int MSG_UNREGISTER = 2;

  /**
   * Set before each request is sent and not cleared here. It is package-visible so the service
   * side can tell which request an answer belongs to.
   */
  State state = State.STATE_NONE;
  private final GcmBaseIntentService _service;

  NotificationsHandler(GcmBaseIntentService service) {
    _service = service;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == MSG_REGISTER) {
      state = State.STATE_REGISTERING;
      _service.requestRegistration();
    } else if (msg.what == MSG_UNREGISTER) {
      state = State.STATE_UNREGISTERING;
      _service.requestUnregistration();
    }
  }
}
