/*
 * A tree node that is always a folder and fills itself from the MediaStore album table when
 * onDelayLoadChildren is called. The query runs synchronously on the calling thread through
 * CursorLoader.loadInBackground. Each album row becomes a MenuTreeViewItem child, keyed by the
 * album-prefixed id. The LoaderCallbacks methods do nothing, so no LoaderManager path is used.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.xcontrols.TreeViewItem;

public abstract class CursorTreeViewItem extends TreeViewItem implements LoaderManager.LoaderCallbacks<Cursor>
{
	Context context;

	public CursorTreeViewItem(Context context)
	{
		// Keeps the application context, so the node holds no reference to the context passed in.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public boolean isContainer() 
	{
		return true;
	}

	@Override
	public void onDelayLoadChildren() 
	{
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		// The column order fixes the indexes read below: 0 is the album id and 1 is the album
		// name.
		String[] projection = new String[] {
                MediaStore.Audio.Albums.ALBUM_ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST
		};
		// Rows are sorted by album name, ascending.
		CursorLoader loader = new CursorLoader(context, uri, projection, null, null, "album ASC");
		Cursor cursor = loader.loadInBackground();
		if (cursor != null)
		{
			// One folder node per album, opening that album's tracks.
			while (cursor.moveToNext())
				addChild(new MenuTreeViewItem(cursor.getString(1), LocalMediaItemProvider.LOCAL_SERVICE_URL,
						LocalMediaItemProvider.AlbumPrefix + cursor.getString(0)));
			cursor.close();
		}
		// The loader is abandoned once the cursor has been read and closed.
		loader.abandon();
	}

	@Override
	public String getPath() 
	{
		return null;
	}

	@Override
	public int getIconResourceID() 
	{
		return R.drawable.tv_folder;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
	}

}
