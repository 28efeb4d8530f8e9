package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the media and headset buttons (registered by LocalPlayerService) and hands the key event
 * to LocalPlayerService.onStartCommand.
 */
public class MediaButtonReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT))
			{
			context.startService(new Intent(context, LocalPlayerService.class).putExtras(intent));
			}
		}
	}
