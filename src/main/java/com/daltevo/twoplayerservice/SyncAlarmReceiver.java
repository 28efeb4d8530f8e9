/*
 * Handles a sync alarm by checking whether today is enabled in the stored weekday schedule and, if
 * so, starting a sync through CopyService. The stored sync time gives the hour and minute. A sync
 * set shortly before midnight that fires just after it is counted against the previous day.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltevo.common.Utility;

import java.util.Calendar;
import java.util.TimeZone;

public class SyncAlarmReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		
		SharedPreferences sharedPreferences = Utility.getDefaultSharedPreferences(context);
		long time = sharedPreferences.getLong("SyncTime", -1);
		if (time >= 0)
			{
			// SyncTime holds milliseconds since midnight; for example, 84600000 gives hour 23 and
			// minute 30.
			int hour = (int)(time / 3600000 % 24);
			int minute = (int)(time / 60000 % 60);
			
			int schedule = sharedPreferences.getInt("SyncSchedule",1);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 to 6 and bit 0 of the schedule is
			// Sunday. The default schedule of 1 therefore means Sundays only.
			int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

			if (hour == 23 && minute > 45) // adjust for midnight
				if (calendar.get(Calendar.HOUR_OF_DAY) == 0) // this is an early morning backup
					{ --day; if (day < 0) day = 6; }
			
			// For example, schedule 34 (bits 1 and 5) syncs on Mondays and Fridays.
			if ((schedule & (1 << day)) != 0)
				{
				boolean onlyWhenPluggedIn = sharedPreferences.getBoolean("SyncOnlyWhenPluggedIn",true); 
				CopyService.startSync(context, onlyWhenPluggedIn);
				}
			}
		}
	}
