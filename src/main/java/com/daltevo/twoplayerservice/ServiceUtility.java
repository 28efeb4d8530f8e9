/*
 * Returns a private SharedPreferences store named after the package name with
 * "_servicePreferences" appended, so each installed package gets its own file.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.content.SharedPreferences;

public class ServiceUtility
	{
	public static SharedPreferences getDefaultServicePreferences(Context context)
		{
		String pn = context.getPackageName() + "_servicePreferences";
		return context.getSharedPreferences(pn, Context.MODE_PRIVATE);		
		}
	}
