package com.oblario.GameBoost;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import com.oblario.GameBoost.notifications.ServiceClassResolver;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications service that is capable of handling multiple push notifications
 * at the same time.
 */
public class GameBoostIntentService extends GcmBaseIntentService {

  private static final String TAG = "com.oblario.GameBoost." + GameBoostIntentService.class.getSimpleName();

  private Messenger _messenger = null;
  private NotificationsHandler _notificationsController = null;

  /**
    * Shows the push notification and passes it on to the native platform.
    * Subclasses may override this method to handle the notification differently.
    * 
    * @param    context        The application context in which the push notification was received
    * @param    nid            The ID of the push notification
    * @param    title        The title of the push notification
    * @param    body        The body of the push notification
    * @param    tag            The tag of the push notification
    * @param    dataJSON    JSON string that stores the dictionary the developer chose when creating the push notification
    */
  public void onPushNotificationReceived(Context context, String nid, String title, String body, String tag, String dataJSON) {
    // Shows the notification first, then passes it to native, which also runs init if needed.
    GameBoostLib.showPushNotification(context, nid, title, body, tag, dataJSON);

    GameBoostAndroidPlatform.onPushNotificationReceived(context, nid, title, body, tag, dataJSON);
  }

  /**
   * Both constructors create the handler up front, so an answer that comes before a bind finds it.
   */
  public GameBoostIntentService() {
    if (_notificationsController == null) {
      _notificationsController = new NotificationsHandler(this);
      _messenger = new Messenger(_notificationsController);
    }
  }

  public GameBoostIntentService(String... senderIdArray){
    super(senderIdArray);
    _notificationsController = new NotificationsHandler(this);
    _messenger = new Messenger(_notificationsController);
  }

  /**
   * Gets a String[] of all of the senderId strings in the package (or at least 1 - default, the account id).
   * If a developer wants to extend GameBoostIntentService and use their own push notification node on the backend,
   * they can put a meta-data string called "additionalSenderIds" in their class, and whatever value they put there
   * will be added to the array this function returns.
   * 
   * EXAMPLE: <meta-data android:name="additionalSenderIds" android:value="id1,id2,id3,id4,..."/>
   */
  final static String[] getSenderIds(Context context) {
    // The account id always comes first. Duplicates are kept, and empty pieces are skipped.
    // Example: "id1,,id2" gives [account id, id1, id2].
    ArrayList<String> senderIdStrings = new ArrayList<String>();
    
    // always add the account id
    senderIdStrings.add("YOUR_GCM_SENDER_ID");
    
    // Any failure, including a null meta-data bundle on a service that declares none, falls back
    // to the account id alone.
    try {
        // Resolves the manifest-declared subclass so its own meta-data is read.
        Class<?> resolvedServiceClass = ServiceClassResolver.findServiceClass(context, GameBoostIntentService.class);
        
        ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(new ComponentName(context.getPackageName(),
                resolvedServiceClass.getName()), PackageManager.GET_META_DATA);
        Bundle bundle = serviceInfo.metaData;
        String additionalSenderIdString = bundle.getString("additionalSenderIds");
        
        if (additionalSenderIdString != null)
        {
            String[] additionalSenderIds = additionalSenderIdString.split(",");
            for (String id : additionalSenderIds)
            {
                if ((id != null) && (id.length() != 0))
                {
                    senderIdStrings.add(id);
                }
            }
        }
    }
    catch(Exception e) {
      // continue with just the account id
    }

    return senderIdStrings.toArray(new String[senderIdStrings.size()]);
  }

  @Override
  protected final String[] getSenderIds() {
    return getSenderIds(this.getApplicationContext());
  }

  @Override
  public final IBinder onBind(final Intent intent) {
    IBinder bindResponse = null;
    // A null intent gets no binder.
    if (intent != null) {
      if (_notificationsController == null) {
        _notificationsController = new NotificationsHandler(this);
        _messenger = new Messenger(_notificationsController);
      }

      bindResponse = _messenger.getBinder();
    }
    return bindResponse;
  }


  /**
   * Reports failure for whichever operation the state shows is in progress, then resets the state
   * to none.
   */
  private void handleError() {

    final boolean unregistration = _notificationsController.state == NotificationsHandler.State.STATE_UNREGISTERING;

    if (unregistration) {
        GameBoostAndroidPlatform.TryUnregistrationDone(false, "");
    } else {
        GameBoostAndroidPlatform.TryRegistrationDone(false, "");
    }
    
    _notificationsController.state = NotificationsHandler.State.STATE_NONE;
  }

  @Override
  protected final void onError(String id)
  {
    handleError();
  }

  /**
   * Utility method to transfer values from a Bundle object to a JSONObject.
   * The JSONObject is used to pass multiple state to the native OnPushNotificationReceived call.
   * @param original The Bundle from which to extract a value
   * @param transferTo The JSONObject to which to transfer the value
   * @param key The key associated with the value to be extracted 
   */
  private final static void tryTransferBundleStringToJSONObject(Bundle original, JSONObject transferTo, String key)
  {
      // Keys absent from the bundle are left out of the JSON rather than stored as empty.
      String value = original.getString(key);
      if (value != null)
      {
          try
          {
              transferTo.put(key, value);
          }
          catch (JSONException e)
          {
          }
      }
  }
  
  @Override
  protected final void onMessage(Context context, Intent intent) {

    String nidString = null;
    String titleString = null;
    String messageString = null;
    String wtString = null;
    
    JSONObject notificationJSONObject = null;
    String fullNotificationJSONString = null;
        
    Bundle intentExtras = intent.getExtras();
    
    if (intentExtras != null)
    {
        String intentPayloadFrom = intentExtras.getString("from");
        // ignore push notifications from non-GameBoost sender IDs
        if ((intentPayloadFrom != null) && intentPayloadFrom.equals("YOUR_GCM_SENDER_ID"))
        {
            // Missing fields become "", so the callback never gets null. Example: with only nid
            // "5" and title "Hi", the JSON is {"nid":"5","title":"Hi"} and the tag is "".
            nidString = intentExtras.getString("nid");
            if (nidString == null)
            {
                nidString = "";
            }
            
            titleString = intentExtras.getString("title");
            if (titleString == null)
            {
                titleString = "";
            }
            
            messageString = intentExtras.getString("msg");
            if (messageString == null)
            {
                messageString = "";
            }
            
            wtString = intentExtras.getString("WT");
            if (wtString == null)
            {
                wtString = "";
            }
            
            notificationJSONObject = new JSONObject();
            tryTransferBundleStringToJSONObject(intentExtras, notificationJSONObject, "nid");
            tryTransferBundleStringToJSONObject(intentExtras, notificationJSONObject, "title");
            tryTransferBundleStringToJSONObject(intentExtras, notificationJSONObject, "msg");
            tryTransferBundleStringToJSONObject(intentExtras, notificationJSONObject, "WT");
            fullNotificationJSONString = notificationJSONObject.toString();
            
            if (null == fullNotificationJSONString)
            {
                fullNotificationJSONString = "";
            }
            
            // Goes through the overridable method so subclasses can change the handling.
            onPushNotificationReceived(context, nidString, titleString, messageString, wtString, fullNotificationJSONString);
        }
    }
  }

  @Override
  protected final void onRegistered(String regId) {

    // Report first, then reset the state so the next request starts clean.
    GameBoostAndroidPlatform.TryRegistrationDone(true, regId);
    _notificationsController.state = NotificationsHandler.State.STATE_NONE;
  }

  @Override
  protected final void onUnregistered(String regId) {

    // Unregistration always reports an empty id, not regId.
    GameBoostAndroidPlatform.TryUnregistrationDone(true, "");
    _notificationsController.state = NotificationsHandler.State.STATE_NONE;
  }

  @Override
  protected final boolean onRecoverableError(Context context, String errorId) {
    super.onRecoverableError(context, errorId);
    
    // Recoverable errors are still reported as failures, and the state is reset.
    handleError();

    return false;
  }
}
