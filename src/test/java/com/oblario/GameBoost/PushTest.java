/*
 * Robolectric tests of the push round trip. The core's register or unregister call goes through
 * PushRegistrar's binding to GameBoostIntentService, and the request intent that results is
 * answered by a test push service as a broadcast. deliver() then carries that broadcast through
 * BaseBroadcastReceiver into the service's worker thread. Assertions read the core log.
 */
package com.oblario.GameBoost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gsf.PushServiceStandIn;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String SENDER = "YOUR_GCM_SENDER_ID";
  private Application app;
  private ServiceController<GameBoostIntentService> service;

  @Before
  public void bindService() throws Exception {
    app = CoreHost.start();
    service = Robolectric.buildService(GameBoostIntentService.class).create();
    Intent intent = new Intent(app, GameBoostIntentService.class);
    // Makes bindService for this intent connect to the service built here, so PushRegistrar's
    // Messenger reaches its handler.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
    shadowOf(app).clearStartedServices();
    CoreHost.clearLog();
  }

  /** Makes the core's request and returns what the app then asks of the push service. */
  private Intent request(String coreMethod) throws Exception {
    CoreHost.call(coreMethod);
    // Idling runs onServiceConnected, which sends the parked request on, so that the handler
    // starts the push service request.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    // the shadow records the binding as a start too
    return (started.getAction() == null) ? shadowOf(app).getNextStartedService() : started;
  }

  /** Delivers the broadcasts sent so far through the receiver to the bound service. */
  private List<String> deliver() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    // Null when no broadcast reached the receiver, and the log is then returned as it is.
    if (started != null) {
      assertEquals(GameBoostIntentService.class.getName(), started.getComponent().getClassName());
      // The receiver only calls startService, so the test starts the command itself. It then idles
      // IntentService's private worker looper, where onHandleIntent runs.
      service.get().onStartCommand(started, 0, 1);
      Field looper = IntentService.class.getDeclaredField("mServiceLooper");
      looper.setAccessible(true);
      shadowOf((Looper) looper.get(service.get())).idle();
    }
    return CoreHost.coreLines();
  }

  private void answerError(String error) {
    Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName());
    app.sendBroadcast(answer.putExtra("error", error));
  }

  private void push(String from) {
    Bundle extras = new Bundle();
    extras.putString("nid", "5");
    extras.putString("title", "Hi");
    extras.putString("msg", "Body");
    extras.putString("WT", "wt1");
    PushServiceStandIn.sendPush(app, app.getPackageName(), from, extras);
  }

  private List<Notification> shownNotifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test
  public void registerEndsInRegistrationDone() throws Exception {
    PushServiceStandIn.handle(app, request("registerForPushNotifications"));
    // The registration id is the package followed by the comma-joined sender ids, here just
    // SENDER.
    assertEquals(Collections.singletonList("RegistrationDone(true, com.oblario.matchybird:" + SENDER + ")"), deliver());
  }

  @Test
  public void unregisterEndsInUnregistrationDone() throws Exception {
    PushServiceStandIn.handle(app, request("unregisterFromPushNotifications"));
    // The second argument is empty, not the package carried in the unregistered extra.
    assertEquals(Collections.singletonList("UnregistrationDone(true, )"), deliver());
  }

  @Test
  public void errorsAreReportedForTheRequestInProgress() throws Exception {
    // No answer is given here, so the handler's state is still UNREGISTERING when the error
    // arrives.
    request("unregisterFromPushNotifications");
    answerError("SERVICE_NOT_AVAILABLE");
    // SERVICE_NOT_AVAILABLE takes the onRecoverableError path and is reported as a failed
    // unregistration.
    assertEquals(Collections.singletonList("UnregistrationDone(false, )"), deliver());
    request("registerForPushNotifications");
    answerError("INVALID_SENDER");
    // The log isn't cleared in between, so index 1 is the line for this INVALID_SENDER answer,
    // reported as a failed registration.
    assertEquals("RegistrationDone(false, )", deliver().get(1));
  }

  @Test
  public void serviceBuiltWithSenderIdsTakesAnAnswerBeforeBind() throws Exception {
    // Built directly, never created or bound, and onRegistered still reports to the core.
    new GameBoostIntentService(SENDER) {}.onRegistered("id");
    assertEquals(Collections.singletonList("RegistrationDone(true, id)"), CoreHost.coreLines());
  }

  @Test
  public void senderIdsAddNonEmptyAdditionalIdsOfTheService() throws Exception {
    Bundle metaData = new Bundle();
    metaData.putString("additionalSenderIds", "id1,,id2");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services[0].metaData = metaData;
    // The empty piece between the two commas is dropped, and the service's own sender id comes
    // first.
    assertArrayEquals(new String[] {SENDER, "id1", "id2"}, GameBoostIntentService.getSenderIds(app));
  }

  @Test
  public void pushIsShownAndPassedToCore() throws Exception {
    push(SENDER);
    // The JSON holds only the push extras, without the "from" extra.
    assertEquals(Collections.singletonList("OnPushNotificationReceived(5, Hi, Body, wt1, "
        + "{\"nid\":\"5\",\"title\":\"Hi\",\"msg\":\"Body\",\"WT\":\"wt1\"})"), deliver());
    Notification shown = shownNotifications().get(0);
    assertEquals("Hi", shadowOf(shown).getContentTitle());
    assertEquals("Body", shadowOf(shown).getContentText());
  }

  @Test
  public void pushFromAnotherSenderIsIgnored() throws Exception {
    push("another-sender");
    // BaseBroadcastReceiver forwards every RECEIVE, so the service's own check on "from" is what
    // leaves the log and the notifications empty.
    assertTrue(deliver().isEmpty());
    assertTrue(shownNotifications().isEmpty());
  }
}
