/*
 * Keeps a process-wide list of local notifications in a file and keeps that file up to date; each
 * entry has a trigger time in seconds since the epoch, a document name and a JSON payload.
 * getInstance(Context) must run first: it builds the singleton, sets the file path under the app's
 * files directory and loads any saved state, and only after that may getInstance() be used. Each
 * change is written back as JSON by save(). scheduleLocalNotification adds entries and starts
 * NotificationService when the new entry is due before the current next check.
 * UpdateLocalNotifications, called by that service, removes due entries and hands the recent ones
 * back to it.
 */
package com.oblario.GameBoost.notifications;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationSchedule {
	private static final String TAG = "com.oblario.GameBoost." + NotificationSchedule.class.getSimpleName();

	/**
	 * Created once by getInstance(Context); getInstance() throws until then.
	 */
	private static NotificationSchedule instance = null;
	private static Object scheduleLockObject = new Object();

	private String          FileName;
	/**
	 * nextUniqueID numbers the entries made by scheduleLocalNotification, while nextNotificationID
	 * is a separate counter handed out by getUniqueNotificationID; both are saved, so the numbers
	 * keep rising across restarts.
	 */
	private int             nextUniqueID = 0;
	private int             nextNotificationID = 0;
	private ArrayList<Scheduling> schedulings = new ArrayList<Scheduling>();
	private Context         _context = null;
	
	public static final class Scheduling implements Comparable
	{
		public String documentName;
		public long triggerTime;
		public int notificationId;
		public String payload;
		
		/**
		 * Orders entries by triggerTime ascending, so sorting puts earlier notifications first;
		 * for example 100 against 250 gives -1.
		 */
		@Override
		public final int compareTo(Object object)
		{
			Scheduling otherTriggerElement = (Scheduling) object;

			// Equal entries compare as 0 and keep their order under Collections.sort.
			boolean equalValues = triggerTime == otherTriggerElement.triggerTime;

			final int result;
			if (equalValues) {
				result = 0;
			} else if (triggerTime < otherTriggerElement.triggerTime) {
				result = -1;
			} else {
				result = 1;
			}
			return result;
		}
	}
	private NotificationSchedule(final Context context)
	{
		_context = context;
	}
	public static NotificationSchedule getInstance(final Context context)
	{
		synchronized (scheduleLockObject) {
			if (instance == null) {
				// The file path is set and load() runs before the instance is returned, still
				// under the lock, so a caller of this method never gets an unloaded schedule.
				instance = new NotificationSchedule(context);

				String Directory = context.getFilesDir().getAbsolutePath();
				instance.FileName = Directory + System.getProperty("file.separator") + "WTGameBoostSchedule.dat";
				instance.load();
			}

			return instance;
		}
	}
	
	/**
	 * Takes no lock and only works after getInstance(Context) has created the instance; otherwise
	 * it throws RuntimeException.
	 */
	public static NotificationSchedule getInstance() {
		if (instance == null) {
			throw new RuntimeException("NotificationSchedule not initialized properly");
		}
		return instance;
	}
	
	public final int getUniqueNotificationID()
	{
		synchronized (scheduleLockObject) {
			// Post-increment returns the current value, for example 7, and leaves 8 in the
			// counter; the save keeps 7 from being issued again after a restart.
			int result = nextNotificationID++;
			save();
			return result;
		}
	}
	public final void load()
	{
		try{
			// The lines are joined back with the platform line separator before the JSON is
			// parsed.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileName), "UTF-8"));
			String line;
			String Data = new String();
			boolean FirstLine = true;
			while((line = in.readLine()) != null)
			{
				if(FirstLine)
					FirstLine = false;
				else
					Data += System.getProperty("line.separator");
				Data += line;
			}
			in.close();

			// Everything is parsed into locals first, and the fields are replaced only after the
			// whole file has parsed. A missing nextID, nextNotificationID, schedulings or payload
			// throws and leaves the in-memory schedule unchanged.
			JSONObject jo = new JSONObject(Data);
			ArrayList<Scheduling> _schedulings = new ArrayList<Scheduling>();

			int _nextUniqueID = jo.getInt("nextID");
			int _nextNotificationID = jo.getInt("nextNotificationID");

			JSONArray schedulingJSONs = jo.getJSONArray("schedulings");
			for (int i = 0; i < schedulingJSONs.length(); i++) {
				JSONObject schedulingJSON = schedulingJSONs.getJSONObject(i);

				Scheduling scheduling = new Scheduling();
				scheduling.notificationId = schedulingJSON.getInt("ID");
				scheduling.triggerTime = schedulingJSON.getLong("when");
				scheduling.documentName = "";
				try {
					scheduling.documentName = schedulingJSON.getString("documentName");
				}
				catch (JSONException je) {
					// documentName missing; possibly an old file format
				}
				scheduling.payload = schedulingJSON.getString("payload");

				_schedulings.add(scheduling);
			}

			nextUniqueID = _nextUniqueID;
			nextNotificationID = _nextNotificationID;
			schedulings = _schedulings;
		}
		catch(FileNotFoundException e){
			// no schedule saved yet
		}
		catch(Exception e){
			// file or JSON error; keep the current schedule
		}

	}
	/**
	 * Rewrites the whole file with both counters and every entry. Every shown caller holds
	 * scheduleLockObject. A failed write is dropped silently, which leaves the in-memory change in
	 * place but unsaved.
	 */
	private void save()
	{

		try {
			JSONObject jo = new JSONObject();
			jo.put("nextID", nextUniqueID);
			jo.put("nextNotificationID", nextNotificationID);
			
			JSONArray schedulingJSONs = new JSONArray();
			for (int i = 0; i < schedulings.size(); i++) {
				JSONObject schedulingJSON = new JSONObject();
				schedulingJSON.put("ID", schedulings.get(i).notificationId);
				schedulingJSON.put("when", schedulings.get(i).triggerTime);
				schedulingJSON.put("documentName", schedulings.get(i).documentName);
				schedulingJSON.put("payload", schedulings.get(i).payload);
				schedulingJSONs.put(i, schedulingJSON);
			}
			jo.put("schedulings", schedulingJSONs);

			String Data = jo.toString();

			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileName), "UTF-8"));
			try {
				out.write(Data);
			}
			finally {
				out.close();
			}
		}
		catch(Exception e){
			// file or JSON error; the schedule is not persisted
		}

	}
	public final int scheduleLocalNotification(long when, String documentName, String notificationJSON)
	{
		Scheduling scheduling = new Scheduling();

		synchronized (scheduleLockObject) {
			// Read before the new entry is added, so it gives the earliest existing entry or the
			// 24-hour default. If the new entry is earlier, the service is started so it resets
			// its alarm for the sooner time.
			long NextTimeToCheck = getNextTimeToCheck();
			scheduling.notificationId = nextUniqueID++;
			scheduling.triggerTime = when;
			scheduling.documentName = documentName;
			scheduling.payload = notificationJSON;
			schedulings.add(scheduling);
			save();

			if (NextTimeToCheck > scheduling.triggerTime) {
				// if the next trigger for the alarm wakeup is after the one we are adding, start up the service so it triggers at the correct time
				Intent service = new Intent(_context, NotificationService.class);
				_context.startService(service); 
			}
		}

		return scheduling.notificationId;
	}
	public final void cancelScheduledLocalNotification(int scheduledNotificationID)
	{
		synchronized (scheduleLockObject) {
			int size = schedulings.size();
			for (int i = 0; i < size; i++) {
				// Only the first entry with a matching ID is removed. The break is also needed
				// because size was read before the loop and would run past the end of the
				// shortened list.
				if (schedulings.get(i).notificationId == scheduledNotificationID) {
					schedulings.remove(i);
					save();					
					break;
				}
			}
		}
	}
	public final long getNextTimeToCheck()
	{
		// Times are in seconds: now plus 86,400 (24 hours), lowered to the earliest triggerTime.
		// For example, now 1,000 with entries at 5,000 and 200,000 returns 5,000. A past-due entry
		// also wins, giving a time that has already passed.
		long result = new Date().getTime() / 1000 + (60 * 24 * 60); // default to 24 hours from now
		synchronized (scheduleLockObject) {
			for (int i = 0; i < schedulings.size(); i++) {
				if (result > schedulings.get(i).triggerTime) result = schedulings.get(i).triggerTime;
			}
		}

		return result;
	}
	
	public final void UpdateLocalNotifications(final Context context, NotificationService notificationService)
	{
		// Example with now at 1,000 seconds: an entry at 970 is removed and shown (1,000 < 1,030),
		// one at 900 is removed without being shown, and one at 1,200 stays.
		long UnixTimeStamp = new Date().getTime() / 1000;

		ArrayList<Scheduling> notificationsToShow = new ArrayList<Scheduling>();
		boolean schedulingsRemoved = false;
		
		synchronized (scheduleLockObject) {
			for (int i = 0; i < schedulings.size();) {
				if (UnixTimeStamp >= schedulings.get(i).triggerTime) {
					// If you have exceeded the wakeup time,
					// then populate your schedule and delete the schedule so that you do NOT send the message again.

					if (UnixTimeStamp < (schedulings.get(i).triggerTime + 60)) {
						// if you've exceeded by a minute or more, don't show the OS notification
						notificationsToShow.add(schedulings.get(i));
					}

					schedulings.remove(i);
					schedulingsRemoved = true;
				}
				else {
					i++; // go to the next item when you don't remove an item from the array
				}
			}

			// Saves only when something was removed, so a pass with nothing due writes nothing.
			if (schedulingsRemoved) save();
		}
		
		// The entries are sorted by trigger time and delivered after the lock is released, so the
		// callbacks run without holding scheduleLockObject.
		Collections.sort(notificationsToShow);

		for (int i = 0; i < notificationsToShow.size(); i++) {
			notificationService.onLocalNotificationReceived(context, notificationsToShow.get(i).documentName, notificationsToShow.get(i).payload);
		}		
	}
}
