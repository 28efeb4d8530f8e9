package com.daltevo.twoplayer2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.daltevo.actionbarcompat.ActionBarActivity;

/**
 * Shows the report of a download or sync: its title and summary above the full log text.
 */
public class DownloadResultsActivity extends ActionBarActivity
{
	public static void show(Activity activity, boolean isSync, boolean homeAsUp, String title, String summary, String data)
	{
		Intent intent = new Intent(activity, DownloadResultsActivity.class);
		intent.putExtra("isSync", isSync);
		intent.putExtra("homeAsUp", homeAsUp);
		intent.putExtra("title", title);
		intent.putExtra("summary", summary);
		intent.putExtra("data", data);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_results);

		Intent intent = getIntent();
		setTitle(intent.getBooleanExtra("isSync", false) ? R.string.sync_results_activity_title : R.string.title_activity_download_results);
		boolean homeAsUp = intent.getBooleanExtra("homeAsUp", false);
		getActionBarHelper().setHomeButtonEnabled(homeAsUp);
		getActionBarHelper().setDisplayHomeAsUpEnabled(homeAsUp);

		String title = intent.getStringExtra("title");
		String summary = intent.getStringExtra("summary");
		((TextView) findViewById(R.id.summaryText)).setText(title == null ? summary : summary == null ? title : title + "\n" + summary);
		((TextView) findViewById(R.id.resultText)).setText(intent.getStringExtra("data"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
