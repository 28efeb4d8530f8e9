package com.daltevo.twoplayer2;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * A grid of the MediaStore images, newest first. A tap returns RESULT_OK with the image's content
 * URI as the data.
 */
public class ImagePickerActivity extends FragmentActivity
{
	private CursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_picker);

		final int size = getResources().getDimensionPixelSize(R.dimen.grid_thumbnail_image_size);
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		adapter = new CursorAdapter(this, cursor, false)
		{
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent)
			{
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				return imageView;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor)
			{
				((ImageView) view).setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
						cursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND, null));
			}
		};

		GridView gridView = (GridView) findViewById(R.id.imageGridView);
		gridView.setEmptyView(findViewById(R.id.emptyView));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
