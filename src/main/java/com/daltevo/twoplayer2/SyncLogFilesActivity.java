/*
 * Lists the sync log files in a two-line list over a background image, each row showing the title,
 * the date and time, and the summary. Tapping a row reads that file as UTF-8 text and passes it to
 * DownloadResultsActivity.show, together with its title and summary. A read failure shows a long
 * centered toast with a one-line message instead. The up/home button in the action bar finishes
 * the activity.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevo.actionbarcompat.ActionBarActivity;
import com.daltevo.common.Utility;
import com.daltevo.twoplayerservice.SyncLogFiles;
import com.daltevo.xcontrols.SafeImageBackground;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SyncLogFilesActivity extends ActionBarActivity {
    private SafeImageBackground mImageBackground;
    private ListView listView;

    @Override protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.sync_log_files_activity);
	listView = (ListView) findViewById(R.id.listView);
	
	SyncLogFiles syncLogFiles = new SyncLogFiles(this);

	getActionBarHelper().setHomeButtonEnabled(true);
	getActionBarHelper().setDisplayHomeAsUpEnabled(true);

	// The log file list is fetched once, when the activity is created, and is held by the adapter.
	listView.setAdapter(new LogFileAdapter(this, syncLogFiles.getLogFiles()));

	mImageBackground = (SafeImageBackground) findViewById(R.id.imageBackground);
	mImageBackground.setBitmap(R.drawable.pettrucio_bg);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from LogFile items, so the cast matches what
                // getItemAtPosition returns.
                SyncLogFiles.LogFile logFile = (SyncLogFiles.LogFile) parent.getItemAtPosition(position);
                viewFile(logFile);
            }
        });    
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Every switch branch overwrites this value. Returning false for other items lets them go
        // to other handlers.
        boolean handled = true;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            homeClicked();
            handled = true;
            break;
        
        default:
            handled = false;
            break;
        }

        return handled;
    }

    private void homeClicked() {
	// This check means finish is not requested again while the activity is already finishing.
	if (!isFinishing()) {
	    finish();
	}
    }

    protected void viewFile(SyncLogFiles.LogFile logFile) {
	try {
	    InputStream inputStream = null;
	    InputStreamReader isr = null;
	    BufferedReader br = null;
	    
	    try {
		String summary = logFile.getSummary();
		String title = logFile.getTitle();
		String logFileFileName = logFile.getFileName();
		
		inputStream = new FileInputStream(logFileFileName);  
		isr = new InputStreamReader(inputStream, Utility.getUtf8Charset());
		// readLine drops each line ending, and the loop appends "\n" after every line. So "a\r\nb"
		// becomes "a\nb\n", and an empty file gives an empty string.
		br = new BufferedReader(isr, 8096);
		
		String data;
		StringBuilder stringBuilder = new StringBuilder();
            
		while ((data = br.readLine()) != null) {
		    stringBuilder.append(data).append("\n");
		}
		 
		data = stringBuilder.toString();

		DownloadResultsActivity.show(this, true, true, title, summary, data);    
	    }
	    finally {
		// Closing the BufferedReader also closes the reader and stream it wraps. The finally block
		// runs before the outer catch.
		Utility.safeClose(br);
	    }
	}
	catch (Exception e) {
	    Toast toast = Toast.makeText(this, Utility.getSingleLineExceptionMessage(e), Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	}	    
    }
    
    private class LogFileAdapter extends ArrayAdapter<SyncLogFiles.LogFile> {
	public LogFileAdapter(Context context, List<SyncLogFiles.LogFile> passages) {
	    super(context, android.R.layout.simple_list_item_2, passages);
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
	    
	    // A recycled row is reused as it is. Only a new row is inflated from the platform two-line
	    // layout.
	    if (convertView == null) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
	    }
	    
	    TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
	    TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
	    
	    SyncLogFiles.LogFile logFile = getItem(position);
	    // getDate is passed as epoch milliseconds and formatted with an abbreviated month plus the
	    // time.
	    String strDate = DateUtils.formatDateTime(getContext(), logFile.getDate(), DateUtils.FORMAT_SHOW_TIME 
		    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	    
	    text1.setText(logFile.getTitle());
	    // The second line joins the date and summary with one space between them.
	    text2.setText(strDate + " " + logFile.getSummary());
	    return convertView;
	}
    }
}
