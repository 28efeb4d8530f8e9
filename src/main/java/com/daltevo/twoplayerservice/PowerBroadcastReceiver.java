/*
 * Forwards power-connected and power-disconnected broadcasts to TwoPlayerService by starting it
 * with a boolean extra that names the event. Broadcasts with any other action are ignored.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each event sets its own extra to true, so the service can tell which event started it.
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            Intent svcIntent = new Intent(context, TwoPlayerService.class);
            svcIntent.putExtra("com.daltevo.twoplayerservice.extra.POWER_CONNECTED", true);
            context.startService(svcIntent);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            Intent svcIntent = new Intent(context, TwoPlayerService.class);
            svcIntent.putExtra("com.daltevo.twoplayerservice.extra.POWER_DISCONNECTED", true);
            context.startService(svcIntent);
        }
    }
}
