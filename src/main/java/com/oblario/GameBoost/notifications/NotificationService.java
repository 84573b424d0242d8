/*
 * Runs as a long-lived service with two jobs. Each start command delivers due local notifications
 * from NotificationSchedule, then sets a wake-up alarm that restarts this same service at the next
 * check time, so the alarm and the schedule keep each other going. From onCreate it also checks
 * every 30 seconds whether the app's process is in the foreground, and it reports each change from
 * background to foreground to GameBoostAndroidPlatform.
 */
package com.oblario.GameBoost.notifications;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.oblario.GameBoost.GameBoostAndroidPlatform;
import com.oblario.GameBoost.GameBoostLib;

import java.util.List;

/**
 * Service to handle notifications.
 */
public class NotificationService extends Service {
	private static final String TAG = "com.oblario.GameBoost." + NotificationService.class.getSimpleName();
	
	private static final int foregroundCheckInterval = 30000; // check every 30 seconds
	/**
	 * Shared with onUserPresent, which clears it so the next foreground check reports the app
	 * coming forward again.
	 */
	private static boolean wasForeground = false;
	private static Handler handler;
	private static final Object lockObject = new Object();
	
	/**
	 * Posts itself again at the end of each run, so after the first call from onCreate it repeats
	 * until onDestroy removes it from the handler.
	 */
	private Runnable foregroundChecker = new Runnable() {
		public void run() {
			boolean isForeground = false;
			ActivityManager am = (ActivityManager) NotificationService.this.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

			if (procInfos != null) {
				String packageName = NotificationService.this.getPackageName();
				for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
					// Only a process named after this app's package and ranked foreground counts;
					// if the process list is null, the app counts as not in the foreground.
					if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
						procInfo.processName.equals(packageName)) {
						isForeground = true;
						break;
					}
				}
			}
		
			if (!wasForeground && isForeground) {
				GameBoostAndroidPlatform.onAppForeground();
			}
			wasForeground = isForeground;
			handler.postDelayed(NotificationService.this.foregroundChecker, foregroundCheckInterval);
		}
	};
	
	/**
	 * Called by NotificationSchedule.UpdateLocalNotifications for each delivered entry, in
	 * trigger-time order.
	 */
	public void onLocalNotificationReceived(final Context context, String documentName, String notificationJSON)
	{
		GameBoostLib.showLocalNotification(context, documentName, notificationJSON);

		GameBoostAndroidPlatform.onLocalNotificationReceived(context, documentName, notificationJSON);
	}	
	
	public static void startService(Context context)
	{
		if (context != null)
		{
			// May resolve to a subclass of this service declared in the manifest; any failure to
			// start it is swallowed.
			Class<?> serviceClass = ServiceClassResolver.findServiceClass(context, NotificationService.class);
			if(serviceClass != null)
			{
				Intent service = new Intent(context, serviceClass); 
				try {
					context.startService(service);
				}
				catch(Throwable t) {
					// service cannot be started
				}
			}
		}
	}
	
	public static void onUserPresent()
	{
		wasForeground = false;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
		foregroundChecker.run();
	}
	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(foregroundChecker);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void UpdateScheduleAndSetAlarm()
	{
		synchronized (lockObject) {
			NotificationSchedule schedule = NotificationSchedule.getInstance(getApplicationContext());
			schedule.UpdateLocalNotifications(getApplicationContext(), this);
			
			// Converts seconds to milliseconds and adds a 5-second margin; for example, a next
			// check of 5,000 gives an alarm at 5,005,000 ms, so the entry is already due when the
			// service wakes.
			long NextTimeMs = (schedule.getNextTimeToCheck() + 5) * 1000;
			Intent intent = new Intent(getApplicationContext(), getClass());
			// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so one
			// alarm at a time targets this service.
			PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarms.set(AlarmManager.RTC_WAKEUP, NextTimeMs, pending);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returned as is when the service is restarted with a null intent.
		int Result = START_STICKY;
		
		if (intent != null) {
			Result = super.onStartCommand(intent, flags, startId);
		}

		// This is because service gets woken up to check the schedule
		UpdateScheduleAndSetAlarm();

		return Result;
	}
}
