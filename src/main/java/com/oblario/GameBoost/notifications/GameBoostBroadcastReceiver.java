/*
 * Supplies the base receiver with the name of the service that incoming messages go to: the first
 * service declared in this app's package that extends GameBoostIntentService, or that class itself
 * if none does.
 */
package com.oblario.GameBoost.notifications;

import android.content.Context;

import com.oblario.GameBoost.BaseBroadcastReceiver;
import com.oblario.GameBoost.GameBoostIntentService;

/**
 * Broadcast receiver that hands incoming messages to the app's GameBoostIntentService.
 */
public final class GameBoostBroadcastReceiver extends BaseBroadcastReceiver {

	private static final String TAG = GameBoostBroadcastReceiver.class.getSimpleName();
	
	
	@Override
	protected final String getIntentServiceClassName(Context context)
	{
		Class<?> cls = ServiceClassResolver.findServiceClass(context, GameBoostIntentService.class);
		return cls.getName();
	}	
}
