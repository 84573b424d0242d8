/*
 * Reads Settings.Secure.ANDROID_ID and passes it synchronously to the callback, including null
 * when that setting is unset.
 */
package com.oblario.GameBoost.WtUDID;

import android.content.Context;
import android.provider.Settings;

/**
 * Gets the device's id and hands it to a callback.
 */
public final class WtUDIDManager
{
    public static void requestWtUDID(Context context, WtUDIDCallbackImpl callback)
    {
        callback.onWtUDIDReceived(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
