/*
 * Base for the app's push service. requestRegistration and requestUnregistration send REGISTER or
 * UNREGISTER to the push service's package, and its REGISTRATION answers and RECEIVE messages come
 * back later as intents to onHandleIntent. That method runs on the IntentService worker thread,
 * one intent at a time, and turns each intent into at most one of the abstract callbacks, which a
 * subclass implements.
 */
package com.oblario.GameBoost;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Talks to Google's on-device push service: sends it registration and unregistration requests,
 * and dispatches its answers and push messages, which reach this service through the app's
 * broadcast receiver.
 */
public abstract class GcmBaseIntentService extends IntentService {

  static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  private static final String GSF_PACKAGE = "com.google.android.gsf";

  protected GcmBaseIntentService() {
    super("GcmBaseIntentService");
  }

  /**
   * The sender ids are those that getSenderIds() answers.
   */
  protected GcmBaseIntentService(String... senderIds) {
    this();
  }

  protected abstract String[] getSenderIds();

  protected abstract void onRegistered(String registrationId);

  protected abstract void onUnregistered(String registrationId);

  protected abstract void onError(String errorId);

  protected abstract void onMessage(Context context, Intent intent);

  protected boolean onRecoverableError(Context context, String errorId) {
    return true;
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    String action = intent.getAction();

    if (ACTION_REGISTRATION.equals(action)) {
      String registrationId = intent.getStringExtra("registration_id");
      String unregistered = intent.getStringExtra("unregistered");
      String error = intent.getStringExtra("error");

      // Extras are checked in a fixed order, so an answer carrying both registration_id and error
      // counts as a registration. SERVICE_NOT_AVAILABLE goes to onRecoverableError, and an answer
      // with none of the three extras is dropped.
      if (registrationId != null) {
        onRegistered(registrationId);
      } else if (unregistered != null) {
        onUnregistered(unregistered);
      } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
        onRecoverableError(this, error);
      } else if (error != null) {
        onError(error);
      }
    } else if (ACTION_RECEIVE.equals(action)) {
      onMessage(this, intent);
    }
  }

  final void requestRegistration() {
    Intent request = newRequest("com.google.android.c2dm.intent.REGISTER");
    // The sender ids go as one comma-joined string, so {"a", "b"} becomes "a,b".
    request.putExtra("sender", TextUtils.join(",", getSenderIds()));
    startService(request);
  }

  final void requestUnregistration() {
    startService(newRequest("com.google.android.c2dm.intent.UNREGISTER"));
  }

  private Intent newRequest(String action) {
    Intent request = new Intent(action);
    request.setPackage(GSF_PACKAGE);
    // The "app" extra is a broadcast PendingIntent created by this service, from which the push
    // service can read the requesting package.
    request.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
    return request;
  }
}
