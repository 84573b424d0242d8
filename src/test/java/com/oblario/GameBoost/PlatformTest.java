/*
 * Robolectric tests of GameBoostAndroidPlatform. They cover the application class the manifest
 * starts, what init hands the core and that it does so only once, and URL opening. They also cover
 * refreshes on locale and time zone broadcasts, and how the language, country and store strings
 * are derived.
 */
package com.oblario.GameBoost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.oblario.GameBoost.notifications.NotificationService;
import com.urbanairship.Autopilot;
import com.urbanairship.unityplugin.UrbanAirshipApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

  @Test
  public void appStartTakesOffAutopilot() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof UrbanAirshipApplication);
    assertSame(app, Autopilot.takenOffWith);
  }

  @Test
  public void initHandsPlatformDataToCoreOnce() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Set before start so that the advertising id line, which WtUDIDManager reads from ANDROID_ID,
    // is predictable.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    CoreHost.start();
    List<String> lines = Arrays.asList("SetPlatformData(35, , 0, 320, 470, 1.0)", "SetPlatformLanguage(en-US)",
        "SetPlatformCountry(US)", "SetPlatformTimeZoneMs(" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) + ")",
        "SetAdvertisingID(a1b2c3)");
    assertEquals(lines, CoreHost.coreLines());
    // A second init, with the platform's context already set, adds no lines.
    GameBoostAndroidPlatform.init(app);
    assertEquals(lines, CoreHost.coreLines());
    // init also starts NotificationService.
    assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void openUrlStartsViewActivityInNewTask() throws Exception {
    Application app = CoreHost.start();
    CoreHost.call("openURL", "http://localhost/page");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse("http://localhost/page"), started.getData());
    // Starting an activity from an application context rather than an Activity needs
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void localeAndTimeZoneBroadcastsRefreshCore() throws Exception {
    Application app = CoreHost.start();
    CoreHost.clearLog();
    TimeZone zone = TimeZone.getDefault();
    try {
      Locale.setDefault(Locale.FRANCE);
      // Asia/Kolkata is UTC+5:30, so the expected offset is 5.5 × 3,600,000 = 19,800,000 ms.
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
      app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
      app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
      // The broadcasts are delivered only when the main looper runs.
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      TimeZone.setDefault(zone);
    }
    assertEquals(Arrays.asList("SetPlatformLanguage(fr-FR)", "SetPlatformCountry(FR)", "SetPlatformTimeZoneMs(19800000)"),
        CoreHost.coreLines());
  }

  @Test
  public void languageIsUndWhenEmptyAndVariantFollowsCountry() throws Exception {
    Locale.setDefault(new Locale("", ""));
    // An empty language gives "und", and the country is still expected as "US" with an empty
    // locale.
    assertEquals("und", CoreHost.call("getPlatformLanguage"));
    assertEquals("US", CoreHost.call("getPlatformCountry"));
    Locale.setDefault(new Locale("en", "US", "POSIX"));
    // The variant follows the country, joined by hyphens.
    assertEquals("en-US-POSIX", CoreHost.call("getPlatformLanguage"));
  }

  @Test
  public void storeComesFromMetaDataThenInstallerThenEmpty() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager packages = app.getPackageManager();
    // With no meta-data and no installer, the store is the empty string.
    assertEquals("", CoreHost.call("getStore", app));
    packages.setInstallerPackageName(app.getPackageName(), "com.example.installer");
    assertEquals("com.example.installer", CoreHost.call("getStore", app));
    Bundle metaData = new Bundle();
    metaData.putString("com.oblario.market", "example.market");
    // Meta-data "com.oblario.market" on the launcher activity takes precedence over the installer.
    shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).activities[0].metaData = metaData;
    assertEquals("example.market", CoreHost.call("getStore", app));
    // Once the launcher activity is gone its meta-data is no longer found, and the installer is
    // used again.
    shadowOf(packages).removeActivity(packages.getLaunchIntentForPackage(app.getPackageName()).getComponent());
    assertEquals("com.example.installer", CoreHost.call("getStore", app));
  }
}
