/*
 * Forwards the id it receives, unchanged, to GameBoostAndroidPlatform.SetAdvertisingID.
 */
package com.oblario.GameBoost.WtUDID;

import com.oblario.GameBoost.GameBoostAndroidPlatform;

/**
 * Passes the device id to the native core as its advertising id.
 */
public final class WtUDIDCallbackImpl
{
    public void onWtUDIDReceived(String udid)
    {
        GameBoostAndroidPlatform.SetAdvertisingID(udid);
    }
}
