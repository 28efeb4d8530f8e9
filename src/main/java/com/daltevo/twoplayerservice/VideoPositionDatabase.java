/*
 * Remembers where video playback stopped so it can resume later, keyed by three identifiers joined
 * into one string. The saved positions are loaded once at construction and kept in an array
 * ordered most recently updated first, capped at ten entries. Each change builds a new array and
 * writes it back through SavedVideoPosition.save. Positions near the start or end count as nothing
 * to resume and delete the record.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.twoplayer2.SavedVideoPosition;

public class VideoPositionDatabase
	{
	SavedVideoPosition[] savedVideoPositions;
	
	Context context;
	
	public VideoPositionDatabase(Context ctx)
		{
		context = ctx;
		
		loadSavedVideoPositions();
		}
	
	public Context getContext()
		{return context;}
	
	private void loadSavedVideoPositions()
		{
		savedVideoPositions = SavedVideoPosition.load(getContext());
		}

	/**
	 * Times are in milliseconds. For example, with duration 3600000, a position of 3500000 passes
	 * 3420000 and is removed, 2000 is under 3000 and is removed, and 600000 is stored.
	 */
	public void saveVideoPosition(String uuid, String udn, String id, int position, int duration)
		{
		if (position >= duration - 3 * 60000) // within the last 3 minutes
			position = -1; // remove any existing record

		if (position < 3000)
			position = -1;

		String trackKey = getTrackKey(uuid, udn, id);
				
		setResumeDatabasePosition(trackKey, position);
		}
	
	private static int getResumeIndex(SavedVideoPosition[] list,String trackKey)
		{
		for (int i = 0; i < list.length; ++i)
			if (list[i] != null)
				if (trackKey.equals(list[i].getKey()))
					return i;
		return -1;
		}

	private String getTrackKey(String uuid, String udn, String id)
		{
		return uuid + ":" + udn + ":" + id;
		}
	
	private void setResumeDatabasePosition(String trackKey, int position)
		{
		// If loading produced no array, updates are skipped and nothing is saved.
		if (savedVideoPositions == null)
			return;
		
		boolean save = false;
		
		int index = getResumeIndex(savedVideoPositions, trackKey);
		
		if (position < 0) // remove
			{
			// Repeats until no entry has the key, so duplicates are all removed, with a single
			// save at the end.
			while (index != -1)
				{
				// shift
				SavedVideoPosition[] list = new SavedVideoPosition[savedVideoPositions.length - 1];
				int j = 0;
				for (int i = 0; i < savedVideoPositions.length; ++i)
					if (i != index)
						list[j++] = savedVideoPositions[i];
				savedVideoPositions = list;
				
				index = getResumeIndex(savedVideoPositions, trackKey);
				save = true;
				}
			}
		else
			{
			// The entry is already first with the same value, so nothing changes and the save is
			// skipped.
			if (index == 0)
				{
				SavedVideoPosition p = savedVideoPositions[0];
				if (p.getResumePosition() == position)
					return;
				}
			
			// An existing entry moves to the front with its new position, and the array length
			// stays the same.
			if (index != -1)
				{
				SavedVideoPosition[] list = new SavedVideoPosition[savedVideoPositions.length];
				
				int j = 0;
				list[j++] = new SavedVideoPosition(trackKey, position);
				for (int i = 0; i < index; ++i)
					list[j++] = savedVideoPositions[i];
				for (int i = index + 1; i < savedVideoPositions.length; ++i)
					list[j++] = savedVideoPositions[i];
				savedVideoPositions = list;
				save = true;
				}
			else
				{
				// A new key goes to the front. At ten entries the last one falls off; for example,
				// old length 10 gives l = 10, which copies old entries 0 to 8 and drops 9.
				int l = savedVideoPositions.length + 1;
				if (l > 10)
					l = 10;
				SavedVideoPosition[] list = new SavedVideoPosition[l];
				
				int j = 0;
				list[j++] = new SavedVideoPosition(trackKey, position);
				for (int i = 0; i < l - 1; ++i)
					list[j++] = savedVideoPositions[i];
				savedVideoPositions = list;
				
				save = true;
				}
			}
				
		if (save)
			SavedVideoPosition.save(getContext(), savedVideoPositions);
		}
	
	public int getVideoPosition(String uuid, String udn, String id)
		{
		String trackKey = getTrackKey(uuid, udn, id);

		int position = 0;
		
		// Returns 0 when no entry has the key; the first match wins.
		for (int i = 0; i < savedVideoPositions.length; ++i)
			if (savedVideoPositions[i].getKey().equals(trackKey))
				{
				position = savedVideoPositions[i].getResumePosition();
				break;
				}

		return position;
		}
	}
