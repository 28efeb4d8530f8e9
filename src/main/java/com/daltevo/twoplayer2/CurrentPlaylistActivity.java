/*
 * Shows the current playlist from the shared DataModelFragment and offers a menu for each track.
 * Tapping or long-pressing a row opens ListDialogFragment with Parcelable DialogListEntry items.
 * The chosen entry's id comes back to onMenuCommand together with the row position, carried in a
 * Bundle. onMenuCommand then plays the track now, queues it next, or opens a prompt to add the
 * track or the whole list to a playlist. As a player observer, the activity scrolls the list to
 * follow the playing track. It finishes when the service binder dies, when the back button is
 * pressed, or when the frame is touched.
 */
package com.daltevo.twoplayer2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CurrentPlaylistActivity extends FragmentActivity implements DataModelFragment.IPlayerObserver
{
	private MediaItemListView listView;
	private View frame;
	/**
	 * The list the view shows. onItemClick and onMenuCommand read its size and now-playing index,
	 * and onDestroy clears it.
	 */
	MediaItemList playlist;
	
	private DataModelFragment dataModelFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Supplies the playlist and player commands. This activity registers as its observer below
		// and unregisters in onDestroy.
		dataModelFragment = DataModelFragment.getInstance(this,fragmentManager);

		setContentView(R.layout.current_playlist_activity);
		
		listView = (MediaItemListView)findViewById(R.id.list);
		frame = findViewById(R.id.frame);
		frame.setOnTouchListener(new View.OnTouchListener() 
        {
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Only a press that lands on the frame itself closes the activity. Returning
					// true consumes every touch on the frame.
					if(event.getAction() == MotionEvent.ACTION_DOWN && v == frame)
						finish();
					return true;
				}
        });
		
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
        });
		
		listView.setMediaItemList(dataModelFragment.getCurrentPlaylist());

		listView.setOnMediaItemSelectedListener(new IMediaListView.OnMediaItemSelectedListener() 
		{
			@Override
			public void onItemSelected(int position, MediaItem item)
			{
				// Let mouse-click position menu be the same as long-click
				onItemClick(position);
			}

			@Override
			public void onEditSelectionChanged(int numberSelected)
			{
			}

			@Override
			public boolean onItemLongClicked(int position, MediaItem item) 
			{
				onItemClick(position);
				return true;
			}
		});
		
		// The platform long-click listener opens the same menu as the list's own callbacks.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				onItemClick(position);
				return true;
			}
		});
		
		// Must run before any menu opens, because onItemClick and onMenuCommand read playlist.
		setPlaylist(dataModelFragment.getCurrentPlaylist());
		dataModelFragment.addPlayerObserver(this);
	}
	
	/**
	 * Command ids that travel through the dialog in DialogListEntry and are matched in
	 * onMenuCommand.
	 */
	private final int ID_PLAY_NOW = 1;
	private final int ID_PLAY_NEXT = 2;
	private final int ID_ADD_TO_PLAYLIST = 3;
	private final int ID_ADD_ALL_TO_PLAYLIST = 4;
	
	protected void onItemClick(int position) 
	{
		ArrayList<DialogListEntry> menuEntries = new ArrayList<DialogListEntry>();		

		menuEntries.add(new DialogListEntry(this, R.string.play_track_now_menu_item, ID_PLAY_NOW));
		// "Play next" is left out for the playing track and for the track already after it. With
		// now-playing at 4, rows 4 and 5 get three entries and every other row gets four.
		if(position != playlist.getNowPlaying() && position != playlist.getNowPlaying()+1)
			menuEntries.add(new DialogListEntry(this, R.string.play_track_next_menu_item, ID_PLAY_NEXT));
		menuEntries.add(new DialogListEntry(this, R.string.add_track_to_playlist_menu_item, ID_ADD_TO_PLAYLIST));
		menuEntries.add(new DialogListEntry(this, R.string.add_all_to_playlist_menu_item, ID_ADD_ALL_TO_PLAYLIST));

		// The position rides along in the dialog's arguments and returns with the chosen id.
		Bundle params = new Bundle();
		params.putInt("position", position);
		
		ListDialogFragment dlg = ListDialogFragment.newInstance(menuEntries, params);
		dlg.show(getSupportFragmentManager(), "currentActivityDlg");
	}
	
	private void setPlaylist(MediaItemList list) 
	{
		playlist = list;
	}

	@Override
	protected void onDestroy() 
	{
		// Unregisters from the model, then drops both references to the playlist.
		dataModelFragment.removePlayerObserver(this);
		setPlaylist(null);
		listView.setMediaItemList(null);
		super.onDestroy();
	}
	
    /**
     * Menu entry that pairs display text with a command id. It is Parcelable so an array of
     * entries can be stored in fragment arguments.
     */
    public static class DialogListEntry implements Parcelable
    {
    	String text;
    	int id;

    	/**
    	 * Empty constructor used by CREATOR, which then fills the fields directly.
    	 */
    	public DialogListEntry()
    	{
    	}
    	
    	public DialogListEntry(String text, int id)
    	{
    		setId(id);
    		setText(text);
    	}
    	
    	public DialogListEntry(Context context, int ridText, int id)
    	{
    		setId(id);
    		setText(context.getString(ridText));
    	}

		public String getText() 
		{
			return text;
		}

		public void setText(String text) 
		{
			this.text = text;
		}

		public int getId() 
		{
			return id;
		}

		public void setId(int id) 
		{
			this.id = id;
		}

		@Override
		public int describeContents() 
		{
			return 0;
		}
		
		public static final Parcelable.Creator<DialogListEntry> CREATOR = new Parcelable.Creator<DialogListEntry>()
		{
			@Override
			public DialogListEntry createFromParcel(Parcel source) 
			{
				DialogListEntry entry = new DialogListEntry();
				// Reads text and then id, the same order in which writeToParcel writes them. The
				// two methods must stay in step.
				entry.text = source.readString();
				entry.id = source.readInt();
				return entry;
			}
	
			@Override
			public DialogListEntry[] newArray(int size) 
			{
				return new DialogListEntry[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(text);
			dest.writeInt(id);
		}
    }
    
	public void onMenuCommand(int id, Bundle params)
	{
		int position = params.getInt("position");
		// Positions outside the current playlist are ignored, which covers a list that shrank
		// while the dialog was open.
		if(position<0 || position>=playlist.size())
			return;
		
		switch(id)
		{
		case ID_PLAY_NOW:
			dataModelFragment.setPlaylistPlayPosition(position);
			break;
		case ID_PLAY_NEXT:
			// Also skipped when the position matches the track the player last reported, a case
			// onItemClick does not check.
			if(position != currentTrackPosition)
				dataModelFragment.playPlaylistItemNext(position);
			break;
		case ID_ADD_TO_PLAYLIST:
		case ID_ADD_ALL_TO_PLAYLIST:
			// Both add commands open the same prompt and differ only in the command constant. The
			// list and the selected item are passed either way.
			TwoPlayer2Activity.PromptForPlaylistDialogFragment.newInstance(id == ID_ADD_TO_PLAYLIST ? TwoPlayer2Activity.CMD_ADD_TO_PLAYLIST
					: TwoPlayer2Activity.CMD_ADD_ALL_TO_PLAYLIST, playlist, playlist.get(position)).show(getSupportFragmentManager(), "promptForPlaylist");
			break;
		}
	}
	
    public static class ListDialogFragment extends DialogFragment
    {
        /**
         * Stores the entries and the caller's params in the fragment arguments, and onCreateDialog
         * rebuilds the menu from them.
         */
        public static ListDialogFragment newInstance(DialogListEntry[] entryArray, Bundle params)
        {
        	ListDialogFragment frag = new ListDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", R.string.app_name);
            args.putParcelableArray("list", entryArray);
            args.putBundle("params", params);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Converts the list to an array and delegates to the array overload.
         */
        public static ListDialogFragment newInstance(List<DialogListEntry> list, Bundle params) 
        {
        	DialogListEntry[] entryArray = new DialogListEntry[list.size()];
        	entryArray = list.toArray(entryArray);
			return newInstance(entryArray,params);
		}

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			Parcelable[] parcels = getArguments().getParcelableArray("list");
			// The array read back may be typed Parcelable[], so the entries are copied into a
			// DialogListEntry[] instead of being cast.
			final DialogListEntry[] list = Arrays.copyOf(parcels, parcels.length, DialogListEntry[].class);
			
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final CharSequence[] s = new CharSequence[list.length]; 
            for(int i =0; i<s.length; i++)
            	s[i] = list[i].getText();   
            builder.setCancelable(true);
            builder.setItems(s, new DialogInterface.OnClickListener() 
            {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// which indexes the displayed texts, and these line up with list, so it
					// selects that entry's id. The original params are passed back unchanged.
					ListDialogFragment.this.onClick(list[which].id, getArguments().getBundle("params"));
				}
			});
            return builder.create();
        }
        
        /**
         * Works only when hosted by CurrentPlaylistActivity, because of the cast.
         */
        public void onClick(int id, Bundle params)
        {
        	((CurrentPlaylistActivity)getActivity()).onMenuCommand(id, params);
        }
    }

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

    /**
     * Playlist index of the track the player last reported, or -1 before the first report.
     */
    int currentTrackPosition = -1;
	@Override
	public void onPlayerStateChanged(boolean playState) 
	{
	}

	@Override
	public void updateProgress(long position, long duration) 
	{
	}

	@Override
	public void onMetadataChanged(PlayerMetadata metadata) 
	{
	}
	
	@Override
	public void updatePlayerState(PlayerState playerState) 
	{
		int playlistPosition = playerState.getPlaylistPosition();
		if(playlistPosition != currentTrackPosition)
		{
			if(listView != null)
			{
				// A move of fewer than 3 rows scrolls smoothly, and any other move, including the
				// first report, jumps. Both aim at the row before the playing track. For example,
				// moving from 5 to 6 smooth-scrolls to row 5.
				if(Math.abs(playlistPosition-currentTrackPosition) < 3 && currentTrackPosition != -1)
					listView.smoothScrollToPosition(playlistPosition-1);
				else
					listView.setSelectionFromTop(playlistPosition-1, 0);
			}
			// Updated even when listView is null, so the next comparison uses the latest report.
			currentTrackPosition = playlistPosition;
		}
	}
	
	@Override
	public boolean showPlayerError(String error)
	{
		return false;
	}

	@Override
	public void onVolumeChanged(int streamType, boolean isMuted, int volumeLevel, int volumeMax)
	{
	}

	@Override
	public void onOutputDeviceChanged(String class_name) 
	{
	}

	@Override
	public void onMediaItemDeleted(MediaItem item) 
	{
	}
	
	@Override
	public void onServiceBinderDied() 
	{
		// Closes the activity when the player service's binder dies.
		finish();
	}

	@Override
	public void autoSeekStateChanged(boolean isActive)
	{
	}
}
