/*
 * Tests which audio formats the device's MediaPlayer can play by running five fixed cases in turn,
 * recording each result in a checkbox, the results map and a SupportedAudioFormats bit.
 * startNextFile advances currentFile and starts each case. startTest stores the case's checkbox,
 * extension and flag in fields that passCurrentFile and failCurrentFile later read, copies a raw
 * sample to private storage through ThreadPool, then plays it. The completion, error and
 * setup-failure paths each record a result and call startNextFile, so only one test runs at a
 * time. A 50 ms handler loop redraws the progress bar, and after the last case the results are
 * saved and the activity finishes.
 */
package com.daltevo.twoplayer2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.media.SupportedAudioFormats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CheckSupportedFormatsActivity extends FragmentActivity
{
    
	/**
	 * Set only while a prepared sample is playing; it gates the player reads in updateProgress.
	 */
	boolean started = false;
	private MediaPlayer player;
    private ProgressBar progressBar;

    /**
     * Milliseconds between progress-bar refreshes.
     */
    private static final int UPDATE_TIMER_RATE = 50; 

    private Runnable timerRunnable = new Runnable()
    {
		@Override
		public void run() 
		{
			if(started)
				updateProgress();
			// Reposts itself, so the loop runs until its callbacks are removed in onBackPressed or
			// onDestroy.
			handler.postDelayed(timerRunnable, UPDATE_TIMER_RATE);
		}
    	
    };
	
	/**
	 * Maps each tested extension to true when it played to completion and false when it failed.
	 */
	HashMap<String,Boolean> results = new HashMap<String,Boolean>();
	
	Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.supportedFormats = new SupportedAudioFormats(this);
        
        setContentView(R.layout.check_formats_activity);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        // Starts the refresh loop before the first test.
        handler.postDelayed(timerRunnable, UPDATE_TIMER_RATE);
        
        startNextFile();
    }
    
    private void updateProgress()
    {
    	// Stays 0 when nothing is playing, so the bar then shows only finished cases.
    	float thisFileProgress = 0;
    	if(started)
        {
	        int duration = player.getDuration();
	        int current;
	        // A zero duration becomes 0/1, which avoids dividing by zero.
	        if(duration==0)
	        {
	        	current = 0;
	        	duration = 1;
	        }
	        else
	        {
	        	current = player.getCurrentPosition();
		        // The same fallback applies when the position is reported as -1.
		        if(current==-1)
		        {
		        	current = 0;
		        	duration = 1;
		        }
		        else if(current!=0)
		        	++current;
	        }
	        thisFileProgress = (float)current * 1.0f / duration;
        }
    	
    	// currentFile has already moved past the running case, so subtracting 1 gives that case's
    	// index. Halfway through the third case, currentFile is 3 and progress is 3 + 0.5 - 1 =
    	// 2.5, which gives 50 below.
    	float progress = currentFile + thisFileProgress - 1.0f;
        // After the last case, currentFile is 6, progress is 5 and the bar reaches 100.
        int iProgress = (int)(100.0f * progress / 5.0f);	// 5 instanced files to test
        
        progressBar.setMax(100);
        progressBar.setProgress(iProgress);
    }

    private void passCurrentFile()
    {
		// idCheckbox, supportFlag and extension belong to the case that startTest set up most
		// recently.
		CheckBox checkbox = (CheckBox)findViewById(idCheckbox);
		checkbox.setEnabled(true);
		checkbox.setChecked(true);
		supportedFormats.setBit(true, supportFlag);
		results.put(extension, true);
    }
    
    /**
     * Index of the next case to start. It is incremented on every startNextFile call.
     */
    int currentFile;
    SupportedAudioFormats supportedFormats;
    protected void startNextFile()
    {
    	// The post-increment lets the switch see the old index while currentFile already points at
    	// the following case. After 5, no case matches, so later calls only refresh the bar.
    	switch(currentFile++)
    	{
    	case 0:
    		// A resource id of 0 makes startTest pass this case at once, without playback.
    		startTest(0, R.id.mp3Checkbox, ".mp3", 0);		// mp3 is already supported
    		break;
    	case 1:
    		startTest(R.raw.aac, R.id.mp4Checkbox, ".mp4", SupportedAudioFormats.M4A_FLAG);
    		break;
    	case 2:
            startTest(R.raw.wma, R.id.wmaCheckbox, ".wma", SupportedAudioFormats.WMA_FLAG);
    		break;
    	case 3:
            startTest(R.raw.flac, R.id.flacCheckbox, ".flac", SupportedAudioFormats.FLAC_FLAG);
    		break;
    	case 4:
            startTest(R.raw.ogg, R.id.oggCheckbox, ".ogg", SupportedAudioFormats.VORBIS_FLAG);
    		break;
    	case 5:
    		onDone();
    		break;    	
    	}
    	updateProgress();
    }
    
    private void onDone()
    {
    	releaseMediaPlayer();
		// Results are saved only after this 3000 ms delay and then returned as RESULT_OK (-1).
		// onBackPressed cancels the save by clearing the handler.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
		    	supportedFormats.setDataValid(true);
				supportedFormats.saveResults(CheckSupportedFormatsActivity.this);
				setResult(-1);
				finish();
			}
		}, 3000);
    }

	@Override
	public void onBackPressed() 
	{
		// Clears the refresh loop and any pending onDone save, then returns RESULT_CANCELED (0).
		handler.removeCallbacksAndMessages(null);
    	setResult(0);
    	finish();
	}

	private int idCheckbox, supportFlag;
    private String extension;
	private void startTest(final int ridFile, int idCheckbox, final String extension, int supportFlag)
	{
		this.idCheckbox = idCheckbox;
		this.extension = extension;
		this.supportFlag = supportFlag;
		if(ridFile==0)
		{
			// PASS - no test necessary
			passCurrentFile();
			// Runs synchronously, so the mp3 case starts the mp4 case within the same call.
			startNextFile();
		}
		else
		{
			// CREATE PLAYER AND VERIFY FORMAT
		    ThreadPool.execute(new AsyncOperation()
		    {
		    	File f;
				@Override
				public void run() throws Exception
				{
					String filename = extractFile(ridFile, extension);

			    	f = getFilesDir();
			    	f = new File(f, filename);
				}
		
				@Override
				public void onComplete(Exception error)
				{
					if(error!=null)
						onFatalError(error);
					else
					{
			    		try
						{
							allocateMediaPlayer();
			        		player.setDataSource(f.toString());
							// Playback starts in the prepared listener. The outcome arrives
							// through the completion listener or the error listener.
							player.prepareAsync();
						}
			    		catch(Exception ex)
						{
			        		onFatalError(ex);
						}
					}
				}
		    });
		}
	}
	
	private void releaseMediaPlayer()
	{
    	if(player != null)
    	{
    		player.release();
    		player = null;
    	}
	}

    private void allocateMediaPlayer()
	{
    	// Frees the previous case's player before a new one is created.
    	releaseMediaPlayer();

        player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
	    		started = false;
				failCurrentFile();
    			startNextFile();
				// handled here, so the completion listener does not also pass the file
				return true;
			}
		});

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
				started = true;
			}
		});
        
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Clearing started first stops the timer from reading this player while the next
				// case replaces it.
				started = false;
				passCurrentFile();
				startNextFile();
			}
		});
	}
		
	/**
	 * A failure while copying the sample or setting up the player is handled like a playback
	 * error: the case fails and the next one starts.
	 */
	private void onFatalError(Exception e)
	{
		started = false;
		failCurrentFile();
		startNextFile();
	}
	
	/**
	 * Name of the extracted sample in private storage, or null when there is none.
	 */
	String testFile;
	private void deleteCurrentTestFile()
	{
		if(testFile != null)
		{
			deleteFile(testFile);
			testFile = null;
		}
	}
	
	private String extractFile(final int ridFile, final String extension) throws IOException
	{
    	boolean success = false;
    	try
    	{
	    	deleteCurrentTestFile();
	    	// The name is fixed per extension, so this deleteFile removes a leftover copy with the
	    	// same name.
	    	testFile = "test" + extension;
	    	deleteFile(testFile);
	    	
            InputStream stream = null;
            OutputStream out = null;
	        try
	        {
	        	stream = getResources().openRawResource(ridFile);
		    	out = openFileOutput("test"+extension, MODE_PRIVATE | MODE_WORLD_READABLE);
	    		// Copies in 64 KB chunks until read returns -1.
	    		byte[] data = new byte[64*1024];
	    		int nLen;
	    		while((nLen = stream.read(data, 0, data.length)) != -1)
	    			out.write(data, 0, nLen);
	    		success = true;
	        }
	        finally
	        {
	        	// Closes the output and then the input. Close errors are ignored, so a copy
	        	// failure is the one that propagates.
	        	try
	        	{
		        	try
		        	{
		        		if(out != null)
		        			out.close();
		        	}
		        	catch(IOException ex)
		        	{
		        	}
	        	}
	        	finally
	        	{
	        		if(stream != null)
	        			try
	        			{
	        				stream.close();
	        			}
	        			catch(Exception ex)
	        			{
	        			}
	        	}
	        }
	        
	    	return testFile;
    	}
    	finally
    	{
    		// On any failure, the partial file is deleted and testFile is cleared.
    		if(!success)
    		{
    	    	deleteFile(testFile);
    			testFile = null;
    		}
    	}
	}
	
	protected void failCurrentFile()
	{
		CheckBox checkbox = (CheckBox)findViewById(idCheckbox);
		checkbox.setEnabled(true);
		checkbox.setChecked(false);
		results.put(extension, false);
		supportedFormats.setBit(false, supportFlag);		
	}

    @Override
    protected void onDestroy()
    {
		// Stops the refresh loop, frees the player and removes the extracted sample.
		handler.removeCallbacks(timerRunnable);
        releaseMediaPlayer();
    	deleteCurrentTestFile();
        super.onDestroy();
    }
}
