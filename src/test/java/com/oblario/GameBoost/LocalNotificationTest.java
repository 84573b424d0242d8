/*
 * Robolectric tests for local notifications scheduled through the platform's private statics. They
 * check the saved file's JSON and which scheduling starts NotificationService or sets its alarm.
 * They also check what firing shows and logs, and how the service reports the app coming to the
 * foreground. Each test runs CoreHost.start so the schedule singleton isn't carried over from
 * earlier tests.
 */
package com.oblario.GameBoost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.oblario.GameBoost.notifications.NotificationService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
  private static final String JSON = "{\"title\":\"T\",\"msg\":\"M\"}";
  /**
   * Seconds since the epoch, the unit scheduleLocalNotification takes and the file's "when"
   * stores.
   */
  private final long now = System.currentTimeMillis() / 1000;

  private static int schedule(long when, String documentName) throws Exception {
    return (Integer) CoreHost.call("scheduleLocalNotification", when, documentName, JSON);
  }

  private static JSONArray savedSchedulings(Context context) throws Exception {
    File file = new File(context.getFilesDir(), "WTGameBoostSchedule.dat");
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("schedulings");
  }

  @Test
  public void scheduleSavesEntryAndStartsServiceForEarliest() throws Exception {
    Application app = CoreHost.start();
    schedule(now + 7200, "doc0");
    shadowOf(app).clearStartedServices();
    // now+60 is earlier than the now+7200 entry, so the service is expected to start. now+3600 in
    // the next call isn't the earliest and starts nothing.
    int first = schedule(now + 60, "doc1");
    assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    int second = schedule(now + 3600, "doc2");
    assertNull(shadowOf(app).getNextStartedService());
    assertNotEquals(first, second);
    // Index 2 holds doc2, the third entry scheduled, so the file keeps insertion order; sorting by
    // time would put doc0 there.
    JSONObject saved = savedSchedulings(app).getJSONObject(2);
    assertEquals(second, saved.getInt("ID"));
    assertEquals(now + 3600, saved.getLong("when"));
    assertEquals("doc2", saved.getString("documentName"));
    assertEquals(JSON, saved.getString("payload"));
  }

  @Test
  public void cancelRemovesEntryFromFile() throws Exception {
    Application app = CoreHost.start();
    int first = schedule(now, "doc1");
    CoreHost.call("cancelScheduledLocalNotification", schedule(now + 3600, "doc2"));
    JSONArray saved = savedSchedulings(app);
    assertEquals(1, saved.length());
    assertEquals(first, saved.getJSONObject(0).getInt("ID"));
  }

  @Test
  public void serviceFiresDueEntryAndSetsAlarmForNext() throws Exception {
    Application app = CoreHost.start();
    schedule(now, "doc1");
    schedule(now + 3600, "doc2");
    CoreHost.clearLog();
    // The due entry fires when the service handles this start command.
    Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);

    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    assertEquals("T", shadowOf(shown).getContentTitle());
    assertEquals("M", shadowOf(shown).getContentText());
    assertEquals(Collections.singletonList("OnLocalNotificationReceived(doc1, " + JSON + ")"), CoreHost.coreLines());
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // The next alarm is set 5 seconds past the remaining entry, in milliseconds. With now =
    // 1,000,000 that is (1,000,000 + 3600 + 5) × 1000 = 1,003,605,000.
    assertEquals((now + 3600 + 5) * 1000, alarm.getTriggerAtMs());
    assertEquals(1, savedSchedulings(app).length());
  }

  @Test
  public void dueEntriesFireInTriggerOrderAndMinuteLateOnesDrop() throws Exception {
    Application app = CoreHost.start();
    // All three entries are overdue. "first" is 55 s late and "second" 5 s late, so both fire,
    // earliest time first, while "late" at 60 s is dropped without firing. The file ends empty,
    // the dropped entry included.
    schedule(now - 5, "second");
    schedule(now - 60, "late");
    schedule(now - 55, "first");
    CoreHost.clearLog();
    Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
    assertEquals(Arrays.asList("OnLocalNotificationReceived(first, " + JSON + ")", "OnLocalNotificationReceived(second, " + JSON + ")"),
        CoreHost.coreLines());
    assertEquals(0, savedSchedulings(app).length());
  }

  @Test
  public void savedScheduleIsLoadedOnFirstUse() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Written before CoreHost.start clears the schedule singleton, so the first schedule call
    // loads this file. nextID 7 becomes the returned id, and the entry lacking documentName reads
    // back with an empty one.
    Files.write(new File(app.getFilesDir(), "WTGameBoostSchedule.dat").toPath(), ("{\"nextID\":7,\"nextNotificationID\":3,\n"
        + "\"schedulings\":[{\"ID\":4,\"when\":" + (now + 100) + ",\"payload\":\"{}\"}]}").getBytes("UTF-8"));
    CoreHost.start();
    assertEquals(7, schedule(now + 200, "doc"));
    JSONObject loaded = savedSchedulings(app).getJSONObject(0);
    assertEquals(4, loaded.getInt("ID"));
    assertEquals("", loaded.getString("documentName"));
  }

  @Test
  public void foregroundIsReportedOncePerChangeAndAgainAfterUserPresent() throws Exception {
    Application app = CoreHost.start();
    setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    // Created while the process is cached, so the later switch to foreground counts as a change.
    Robolectric.buildService(NotificationService.class).create();
    CoreHost.clearLog();
    setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    // Sixty seconds of main-looper time yield a single PlatformOnAppForeground, so an unchanged
    // state is not reported again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(Collections.singletonList("PlatformOnAppForeground()"), CoreHost.coreLines());
    // ACTION_USER_PRESENT goes through BaseBroadcastReceiver to NotificationService.onUserPresent,
    // after which the same foreground state is reported once more.
    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(Arrays.asList("PlatformOnAppForeground()", "PlatformOnAppForeground()"), CoreHost.coreLines());
  }

  private static void setImportance(Application app, int importance) {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    // Named after the package so that it matches the app's own process.
    process.processName = app.getPackageName();
    process.importance = importance;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
  }
}
