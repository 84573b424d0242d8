/*
 * Each broadcast is routed by its action alone. Locale and time zone changes make the platform
 * re-read those values, and user-present goes to NotificationService. Push registration answers
 * and push messages are retargeted at the service class a subclass names, and any other action is
 * ignored.
 */
package com.oblario.GameBoost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblario.GameBoost.notifications.NotificationService;

/**
 * Hands push registration answers and push messages to the app's intent service, and locale,
 * time zone and user-present changes to the platform.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

  protected abstract String getIntentServiceClassName(Context context);

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
      GameBoostAndroidPlatform.refreshLanguageAndCountry();
    } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      GameBoostAndroidPlatform.refreshTimeZone();
    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
      NotificationService.onUserPresent();
    } else if (GcmBaseIntentService.ACTION_REGISTRATION.equals(action) || GcmBaseIntentService.ACTION_RECEIVE.equals(action)) {
      // The same intent object is sent on with its action and extras kept, and only its target
      // class is set, so the service's onHandleIntent can switch on the same action.
      intent.setClassName(context, getIntentServiceClassName(context));
      context.startService(intent);
    }
  }
}
