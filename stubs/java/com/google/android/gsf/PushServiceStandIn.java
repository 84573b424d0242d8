package com.google.android.gsf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google's on-device push service, which can't be had here. Runs and tests hand it
 * the request intents that the app sends; it answers them, and sends push messages, as broadcasts
 * to the app.
 */
public final class PushServiceStandIn {

  /**
   * Answers a REGISTER request with a registration id made from the app's package and the sender
   * ids, and an UNREGISTER request with "unregistered".
   */
  public static void handle(Context context, Intent request) {
    String appPackage = ((PendingIntent) request.getParcelableExtra("app")).getCreatorPackage();
    Intent answer = newBroadcast(appPackage, "com.google.android.c2dm.intent.REGISTRATION");
    if ("com.google.android.c2dm.intent.REGISTER".equals(request.getAction())) {
      // The id is just the package and sender string joined by a colon, unlike Google's service,
      // which issues an opaque registration token.
      answer.putExtra("registration_id", appPackage + ":" + request.getStringExtra("sender"));
    } else if ("com.google.android.c2dm.intent.UNREGISTER".equals(request.getAction())) {
      answer.putExtra("unregistered", appPackage);
    } else {
      return;
    }
    context.sendBroadcast(answer);
  }

  public static void sendPush(Context context, String appPackage, String from, Bundle extras) {
    Intent message = newBroadcast(appPackage, "com.google.android.c2dm.intent.RECEIVE");
    message.putExtras(extras);
    message.putExtra("from", from);
    context.sendBroadcast(message);
  }

  private static Intent newBroadcast(String appPackage, String action) {
    Intent intent = new Intent(action);
    intent.setPackage(appPackage);
    intent.addCategory(appPackage);
    return intent;
  }
}
