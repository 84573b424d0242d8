/*
 * Loads the native core library once and passes it facts about the device and app: OS level,
 * install source, install time, screen size, app version, language, country and time zone offset.
 * init holds _initLock for the whole setup and sets _context only after the library has loaded and
 * the platform data has been handed over, so _context doubles as the "initialised" flag. The Try*,
 * refresh* and onAppForeground methods check that flag before calling native code. Once the data
 * is set, init starts the notification schedule, the WtUDID request, the notification service and
 * the push registrar, in that order. The incoming-notification entry points run init first so the
 * native side exists before they forward anything.
 */
package com.oblario.GameBoost;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.oblario.GameBoost.WtUDID.WtUDIDCallbackImpl;
import com.oblario.GameBoost.WtUDID.WtUDIDManager;
import com.oblario.GameBoost.notifications.NotificationSchedule;
import com.oblario.GameBoost.notifications.NotificationService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class GameBoostAndroidPlatform
{
    private static final String TAG = "com.oblario.GameBoost." + GameBoostAndroidPlatform.class.getSimpleName();
    /**
     * Serialises init so two threads cannot both load the library and push platform data.
     */
    private static Object _initLock = new Object();
    /**
     * Stays null until init has fully succeeded, then holds the Context from that call; every
     * guarded method tests it.
     */
    private static Context _context = null;
    /**
     * Created as the last step of a successful init, so the register and unregister calls need
     * init to have finished.
     */
    private static PushRegistrar _pushRegistrar = null;

    /**
     * One callback instance is shared by every WtUDID request made from init.
     */
    private static WtUDIDCallbackImpl wtUDIDCallbackImpl = new WtUDIDCallbackImpl();

    /**
     * Get the app store that the application IS installed to
     */
    private static String getStore(Context context)
    {
        // A non-empty metadata value wins, and the installer package is only queried when the
        // metadata is missing or empty.
        String store = getStoreFromMetadata(context);
        if ((store == null) || (store.length() == 0))
        {
            // getInstallerPackageName can return null, for example for a sideloaded APK, so it is
            // turned into "" and native code never receives null.
            store = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (store == null)
                store = "";
        }
        
        return store;
    }
    
    
    /**
     * Attempts to get the app store that the application SHOULD BE installed to
     * The store that the app IS installed from is queried by getStore via getInstallerPackageName()
     */
    private static String getStoreFromMetadata(Context context)
    {
        String storeName = "";
        
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // With no launcher activity there is nowhere to read the metadata from, so the result is
        // "".
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
            return storeName;
        try
        {
            // The metadata is read from the launcher activity's own meta-data entries, not from
            // the application element.
            ComponentName launchComponentName = new ComponentName(packageName, launchIntent.getComponent().getClassName());
            ActivityInfo launchActivityInfo =
                packageManager.getActivityInfo(
                launchComponentName,
                PackageManager.GET_META_DATA);
                
            if (launchActivityInfo != null)
            {
                if (launchActivityInfo.metaData != null)
                {
                    // Bundle.getString gives null when the key is absent, and getStore treats that
                    // the same as "".
                    storeName = launchActivityInfo.metaData.getString("com.oblario.market");
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // ignore
        }
        
        return storeName;
    }
    
    /**
     * @return timestamp of when the app was installed, or 0 if it can't be retrieved
     */
    private static long getInstallTimeUnixTimestamp(Context context)
    {
        long retval = 0;
        
        PackageManager pm = context.getPackageManager();
        String pname = context.getPackageName();
        try
        {
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // Both branches give milliseconds since the epoch: PackageInfo.firstInstallTime, or
            // the APK file's modification time on older releases.
            if (sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD)
            {
                // android 2.3+
                PackageInfo pinfo = pm.getPackageInfo(pname, 0);
                Class clazz = pinfo.getClass();
                
                try
                {
                    // The field is read through reflection, and any failure (missing field, wrong
                    // type) is swallowed and leaves 0.
                    retval = (Long)clazz.getField("firstInstallTime").get(pinfo);
                }
                catch (Exception ee)
                {
                }
            }
            else
            {
                ApplicationInfo ainfo = pm.getApplicationInfo(pname, 0);
                String sourceApk=ainfo.sourceDir;
                File file = new File(sourceApk);
                
                // File.lastModified returns 0 if the APK path cannot be read, which matches the
                // documented fallback.
                retval = file.lastModified();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        return retval;
    }
    
    
    /**
     * Builds a tag such as "he-IL" from a locale whose language is "iw". The variant follows the
     * country, so "en", "US", "POSIX" gives "en-US-POSIX".
     */
    private static String getPlatformLanguage()
    {
        Locale locale = Locale.getDefault();
        String retval = locale.getLanguage();
        
        // Java's Locale still reports the legacy codes iw, in and ji, which are rewritten to he,
        // id and yi. An empty language becomes "und", so a locale with only country "FR" gives
        // "und-FR".
        if (retval.length() == 0)
            retval = "und";
        else if (retval.equals("iw"))
            retval = "he";
        else if (retval.equals("in"))
            retval = "id";
        else if (retval.equals("ji"))
            retval = "yi";
        
        if (locale.getCountry().length() != 0)
        {
            retval += "-" + locale.getCountry();
        }
        
        if (locale.getVariant().length() != 0)
        {
            retval += "-" + locale.getVariant();
        }
        
        return retval;
    }
    
    private static String getPlatformCountry()
    {
        // Locale.getCountry returns "" rather than null when no country is set, so the equals
        // check below is enough.
        String retval = Locale.getDefault().getCountry();
        
        // default to US for devices without a default country
        if (retval.equals(""))
        {
            retval = "US";
        }
        
        return retval;
    } 
    
    private static int getPlatformTimeZoneMs(Context context)
    {
        // Works on a copy so that Settings.System.getConfiguration fills it without changing the
        // Resources' own configuration. Calendar.getInstance(locale) uses the default time zone,
        // so the locale only chooses the calendar type.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Settings.System.getConfiguration(context.getContentResolver(), configuration);
        TimeZone myTimeZone = Calendar.getInstance(configuration.locale).getTimeZone();
            
        // The raw offset is in milliseconds. For a zone at UTC+1 it is 3,600,000, and during one
        // hour of summer time the result becomes 7,200,000. This stays far inside int range.
        int retval = myTimeZone.getRawOffset();

        Calendar rightNow = Calendar.getInstance(myTimeZone);
        // Zones without daylight time skip the check and keep the raw offset.
        if (myTimeZone.useDaylightTime() && myTimeZone.inDaylightTime(rightNow.getTime()))
        {
            // if we're in DST, add the offset
            retval += myTimeZone.getDSTSavings();
        }
        
        return retval;
    }
    
    private static boolean loadSharedLibrary(Context context, int resourceID)
    {
        boolean retval = false;
        
        
        int i = 0;
        
        // A zero ID selects the six-step search; any other ID makes one copy-and-load attempt from
        // that resource.
        if (resourceID == 0)
        {
            // Tries 1-3 load libGameBoostCore.so, libGameBoostCoreLog.so and libGameBoostCored.so from
            // data/data/{packagename}/lib. Tries 4-6 copy the same libraries from the context's assets
            // to data/data/{package}/files and load them from there.
            int dataDataPreloads = 3;
            
            boolean userContextCopy = false;
            
            // The suffix comes from i % 3, giving "", "Log", "d". i = 0 to 2 use
            // System.loadLibrary and i = 3 to 5 use the copy path, so i = 4 copies
            // libGameBoostCoreLog.so. The first success breaks out, and any error moves on to the
            // next variant.
            for (i = 0; i < 6; ++i)
            {
                try
                {
                    String suffix = "";
                    if (i % dataDataPreloads == 1)
                    {
                        suffix = "Log";
                    }
                    else if (i % dataDataPreloads == 2)
                    {
                        suffix = "d";
                    }
                    
                    userContextCopy = (i >= dataDataPreloads);
                    if (userContextCopy)
                    {
                        LibraryCopier.copyLibrary(context, "libGameBoostCore" + suffix + ".so", 0);
                        LibraryCopier.loadLibrary(context, "libGameBoostCore" + suffix + ".so");
                        retval = true;
                        break;
                    }
                    else
                    {
                        // System.loadLibrary adds the lib prefix and .so suffix itself, which is
                        // why the bare name is passed here.
                        System.loadLibrary("GameBoostCore" + suffix);
                        retval = true;
                        break;
                    }
                }
                catch (UnsatisfiedLinkError e)
                {
                    // try the next variant
                }
                catch (Exception e)
                {
                    // try the next variant
                }
            }
        }
        else
        {
            try
            {
                // Only the base library name is tried from a resource; the Log and d variants are
                // not.
                LibraryCopier.copyLibrary(context, "libGameBoostCore.so", resourceID);
                LibraryCopier.loadLibrary(context, "libGameBoostCore.so");
                retval = true;
            }
            catch (UnsatisfiedLinkError e)
            {
            }
            catch (Exception e)
            {
            }
        }
        
        // A false result makes init leave _context null, so a later init call tries the load
        // again.
        return retval;
    }
    
    public static void init(Context context)
    {
        // Zero means no resource ID, so loadSharedLibrary runs its six-variant search.
        GameBoostAndroidPlatform.init(context, 0);
    }
    
    public static void init(Context context, int resourceIdOfApkContainingCoreNativeLibrary)
    {
        if (null == context)
        {
            return;
        }

        synchronized (_initLock)
        {
            // The short-circuit skips reloading once _context is set. A failed load leaves
            // everything untouched, so the next call starts over.
            if ((null == _context) && loadSharedLibrary(context, resourceIdOfApkContainingCoreNativeLibrary))
            {
                // SDK_INT as a decimal string, for example "19".
                String platformVersion = android.os.Build.VERSION.SDK_INT + "";
                String store = GameBoostAndroidPlatform.getStore(context);
                long installTime = GameBoostAndroidPlatform.getInstallTimeUnixTimestamp(context);
                
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                
                // These metrics values remain the result if the getRealSize reflection below fails
                // or the device is older than API 17.
                int widthInPixels = metrics.widthPixels;
                int heightInPixels = metrics.heightPixels;
                
                int sdkVersion = android.os.Build.VERSION.SDK_INT;
                // Version 17 introduced a better way to get screen resolution.
                if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    try
                    {
                        @SuppressWarnings("rawtypes")
                        Class displayClass = display.getClass();
                        
                        // use getRealSize() through reflection to get the full screen size
                        @SuppressWarnings({ "rawtypes", "unchecked" })
                        Method getRealSize = displayClass.getMethod("getRealSize", Point.class);
                        
                        Point realSize = new Point();
                        getRealSize.invoke(display, realSize);
                        
                        widthInPixels = realSize.x;
                        heightInPixels = realSize.y;
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                String versionName = "0";
                try
                { 
                    // Concatenating "" turns a null versionName into the text "null". The "0"
                    // default only survives when the package lookup throws.
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "";
                }
                catch (PackageManager.NameNotFoundException nnfe)
                {
                }
                
                // The native data is set before _context is assigned, so the guarded methods find
                // it populated once the flag is visible.
                SetPlatformData(platformVersion, store, installTime, widthInPixels, heightInPixels, versionName);
                SetPlatformLanguage(getPlatformLanguage());
                SetPlatformCountry(getPlatformCountry());
                SetPlatformTimeZoneMs(getPlatformTimeZoneMs(context));
                
                //Keep instance of _context after successful platform data initialization
                _context = context;

                //Call NotificationSchedule.getInstance(context) to do the necessary first-time initialization.
                NotificationSchedule.getInstance(context);
                // Uses _context, which was only just assigned, so it must stay after that
                // assignment.
                WtUDIDManager.requestWtUDID(_context, wtUDIDCallbackImpl);

                // Now that the platform data has been set, start the Notification Service.
                NotificationService.startService(_context);

                // Created last, after the notification service is started.
                _pushRegistrar = new PushRegistrar(_context);
            }
        }
    }
    
    private static int scheduleLocalNotification(long firesInSeconds, String documentName, String notificationDataJSON)
    {
        // Uses the no-argument getInstance; init is where the context-taking form is called.
        return NotificationSchedule.getInstance().scheduleLocalNotification(firesInSeconds, documentName, notificationDataJSON);
    }
    
    private static void cancelScheduledLocalNotification(int id)
    {
        NotificationSchedule.getInstance().cancelScheduledLocalNotification(id);
    }
    
    /**
     * Any registration result is reported back through TryRegistrationDone, which drops it unless
     * init has succeeded.
     */
    private static void registerForPushNotifications()
    {
        // _pushRegistrar is non-null only after a successful init.
        _pushRegistrar.register();
    }
    
    private static void unregisterFromPushNotifications()
    {
        // Like register, this dereferences _pushRegistrar and so needs a completed init.
        _pushRegistrar.unregister();
    }
    
    /**
     * These are implemented in the core native library. Calling any of them before
     * loadSharedLibrary has succeeded raises UnsatisfiedLinkError.
     */
    private static native void OnPushNotificationReceived(String notificationID, String title, String body, String tag, String dataJSON);
    private static native void OnLocalNotificationReceived(String tag, String dataJSON);
    private static native void SetPlatformData(String platformVersion, String store, long installTimeUnixTimestamp, int widthInPixels, int heightInPixels, String bundleVersion);
    private static native void SetPlatformLanguage(String language);
    private static native void SetPlatformCountry(String country);
    private static native void SetPlatformTimeZoneMs(int timeZoneMs);
    /**
     * Unlike the other setters this one is public and has no _context guard.
     */
    public static native void SetAdvertisingID(String advID);
    private static native void RegistrationDone(boolean success, String identifier);
    private static native void UnregistrationDone(boolean success, String identifier);
    private static native void PlatformOnAppForeground();
    
    /**
    * Opens the given url in a new task
    */
    private static void openURL(String url)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context. EXCLUDE_FROM_RECENTS keeps the opened screen out of the recent-tasks list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Uses the stored _context, so this needs a completed init; only
            // ActivityNotFoundException is caught.
            _context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // This can happen if the Play Store isn't installed and the market: protocol is used.
        }
    }
    
    public static void onPushNotificationReceived(Context context, String notificationID, String title, String body, String tag, String dataJSON)
    {
        //Make sure the platform is initialized before passing the notification on.
        GameBoostAndroidPlatform.init(context);
        // After the first successful init, the init call above only takes the lock and returns, so
        // forwarding costs little.
        OnPushNotificationReceived(notificationID, title, body, tag, dataJSON);
    }
    
    public static void onLocalNotificationReceived(Context context, String tag, String dataJSON)
    {
        // The same init-then-forward order as for push notifications applies to local ones.
        GameBoostAndroidPlatform.init(context);
        OnLocalNotificationReceived(tag, dataJSON);
    }
    
    /**
     * Called by the push service with the registration result; before init the result is discarded
     * rather than queued.
     */
    public static void TryRegistrationDone(boolean success, String registrationId)
    {
        if ( _context != null )
        {
            RegistrationDone(success, registrationId);
        }
    }
    
    /**
     * Unregistration results are discarded before init, like registration results.
     */
    public static void TryUnregistrationDone(boolean success, String registrationId)
    {
        if ( _context != null )
        {
            UnregistrationDone(success, registrationId);
        }
    }
    
    static void refreshLanguageAndCountry()
    {
        if (_context != null)
        {
            // Recomputes both values from the current default Locale, so a locale change made
            // since init is picked up.
            SetPlatformLanguage(getPlatformLanguage());
            SetPlatformCountry(getPlatformCountry());
        }
    }
    
    static void refreshTimeZone()
    {
        if (_context != null)
        {
            // A DST switch since init changes the value by getDSTSavings, for example from
            // 3,600,000 to 7,200,000 ms.
            SetPlatformTimeZoneMs(getPlatformTimeZoneMs(_context));
        }
    }
    
    public static void onAppForeground()
    {
        // _context stays null until init() has succeeded.
        if ( _context != null )
        {
            PlatformOnAppForeground();
        }
    }
}
