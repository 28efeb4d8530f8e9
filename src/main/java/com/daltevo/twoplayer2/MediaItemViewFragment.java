/*
 * Shows the contents of one media container (a search, a music album, a playlist or a plain
 * folder) and keeps the display in step with loading, player and search events. It builds one of
 * three layouts in onCreateView, then starts a loader whose background work picks a playlist,
 * local or UPnP provider and returns a MediaItemList. Interim results are posted to the main
 * thread, and each result goes through showResult, which hides the wait indicator, may swap list
 * and grid, and marks the playing item. Search text is debounced into loader restarts. In edit
 * mode, playlist changes are saved on pause. Restoring a remote item retries on a timer until its
 * device appears.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltevo.actionbarcompat.ActionBarActivity;
import com.daltevo.actionbarcompat.ActionBarHelper;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.UpnpMediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.LinearLayoutButton;
import com.daltevo.xcontrols.UrlImageView;

import junit.framework.Assert;

/**
 * Acts as its own loader callback, player observer, search-text listener and back-press listener;
 * the activity must be a TwoPlayer2Activity, because onAttach casts it unchecked.
 */
public class MediaItemViewFragment extends Fragment
		implements
			LoaderManager.LoaderCallbacks<MediaItemList>,
			DataModelFragment.IPlayerObserver,
			TwoPlayer2Activity.SearchTextChangedListener,
			TwoPlayer2Activity.BackPressedListener {

	/**
	 * Each call takes the next value of the static urlLoaderID counter, so fragments created in
	 * one process get distinct loader ids (100, 101, ...) and their loaders do not collide in the
	 * loader manager.
	 */
	public static MediaItemViewFragment create(MediaItem mediaItem) {
		MediaItemViewFragment f = new MediaItemViewFragment();

		// Supply mediaItem input as an argument.
		Bundle args = new Bundle();

		args.putParcelable("mediaItem", mediaItem);
		args.putInt("loaderID", urlLoaderID++);
		f.setArguments(args);
		return f;

	}

	public MediaItem getMediaItem()
	{
		return (MediaItem) getArguments().getParcelable("mediaItem");
	}

	/**
	 * Instance number handed out by the constructor from nextID; the first fragment gets 1,
	 * because the counter is pre-incremented.
	 */
	long id;
	static long nextID;
	static int urlLoaderID = 100;


	public long getID()
	{
		return id;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	private void restoreInstanceState(Bundle savedInstanceState) {
	}

	private void stopWaitingTimer() {

		handler.removeCallbacks(showWaitingEntry);
	}

	/**
	 * True only while a wait is being timed (start time not zero) and at least 350 ms have passed;
	 * a result arriving 400 ms after the load started fades in, one at 200 ms appears at once.
	 */
	private boolean isFadeInRequired() {
		return waitTimerStartTime != 0 && SystemClock.uptimeMillis()
				- waitTimerStartTime >= 350;
	}

	/**
	 * The start time is recorded even though the spinner is only shown later, so isFadeInRequired
	 * can measure the whole wait.
	 */
	private void startWaitingTimer() {

		waitTimerStartTime = SystemClock.uptimeMillis();

		stopWaitingTimer();
		// 250 * 10 gives a 2500 ms delay before the spinner replaces the grid, so fast loads never
		// show it.
		handler.postDelayed(showWaitingEntry, 250 * 10);

	}

	/**
	 * Shows the progress bar and hides the grid; waitProgressBarShown tells showResult to fade the
	 * grid back in afterwards.
	 */
	private Runnable showWaitingEntry = new Runnable() {

		@Override
		public void run() {
			if (waitProgressBar != null) {
				waitProgressBar.setVisibility(View.VISIBLE);
				waitProgressBarShown = true;
				if (gridViewControl != null)
					gridViewControl.setVisibility(View.INVISIBLE);
			}
		}
	};
	Handler handler = new Handler();
	long waitTimerStartTime;
	private ProgressBar waitProgressBar;
	boolean waitProgressBarShown;
	private IMediaListView mediaItemListView;

	/**
	 * Focus handling is delegated to the activity only when it is a TwoPlayer2Activity; with any
	 * other activity the call does nothing.
	 */
	private void fixUpFocus(IMediaListView mediaItemListView) {
		if (getActivity() instanceof TwoPlayer2Activity)
			TwoPlayer2Activity.fixUpFocus(
					getActivity(), mediaItemListView);
	}

	private boolean editMode;
	private boolean useAlbumGridView;

	ActionBarHelper mActionModeHelper;

	/**
	 * Contextual action bar used while list items are selected; its buttons reorder or delete the
	 * selection in the current list view.
	 */
	private ActionBarHelper.ActionModeCompatCallback mActionModeCallback= new ActionBarHelper.ActionModeCompatCallback() {

		@Override
		public boolean onCreateActionMode(ActionBarHelper helper, Menu menu) {
			MenuInflater inflater = helper.getMenuInflater();
			inflater.inflate(R.menu.edit_media_item_list_menu, menu);
			return true;
		}


		@Override
		public boolean onPrepareActionMode(ActionBarHelper helper, Menu menu) {
			return false;
		}


		@Override
		public boolean onActionItemClicked(ActionBarHelper mode,
				MenuItem item) {
			boolean handled = true;

			int id = item.getItemId();

			// Each reorder handler also sets listChanged, so writePlaylistIfRequired knows there
			// is something to save.
			if (id == R.id.content_discard) {
				onContentDiscard();
			} else if (id == R.id.content_move_up) {
				onContentMoveUp();
			} else if (id == R.id.content_move_down) {
				onContentMoveDown();
			} else if (id == R.id.content_move_to_start) {
				onContentMoveToStart();
			} else if (id == R.id.content_move_to_end) {
				onContentMoveToEnd();
			} else {
				handled = false;
			}

			return handled;
		}


		// Closing the action mode drops the selection in the list view.
		@Override
		public void onDestroyActionMode(ActionBarHelper helper) {
			mediaItemListView.clearSelection();

		}
	};


	int loaderID = -1;

	private UrlImageView albumImageView;
	private TextView titleView;
	private LinearLayoutButton titleButton;
	private TextView subtitleView;

	/**
	 * Retry tick for restoring a remote item: each run calls initLoader again, which either finds
	 * the device or schedules another tick.
	 */
	Runnable restoreTick = new Runnable() {

		@Override
		public void run() {
			initLoader();

		}
	};
	TwoPlayer2Activity activity;

	private DataModelFragment dataModelFragment;

	private IMediaListView listViewControl;
	private IMediaListView gridViewControl;

	private Animation fadeInAnimation;
	private Animation slowFadeInAnimation;

	Context context;


	private boolean isGoogleTv;

	/**
	 * Keeps the application context for loaders and animations and looks up the shared
	 * DataModelFragment before the base class attaches.
	 */
	@Override
	public void onAttach(Activity activity) {

		context = activity.getApplicationContext();
		this.activity = (TwoPlayer2Activity) activity;

		dataModelFragment = DataModelFragment.getInstance(context,
				getFragmentManager());

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	public MediaItemViewFragment() {
		id = ++nextID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
			restoreInstanceState(savedInstanceState);

		MediaItem mediaItem = (MediaItem) getArguments().getParcelable(
				"mediaItem");
		// A search container starts with an empty search string, which makes UrlLoader return an
		// empty list instead of browsing.
		if (mediaItem.getContentType().contains("$search$"))
			searchString = "";

	}

	private boolean isRestoringRemoteItem;

	private boolean listChanged = false;

	/**
	 * Clears any pending tick first, so there is at most one tick queued, 500 ms ahead.
	 */
	private void startRestoreTimer() {
		stopRestoreTimer();
		handler.postDelayed(restoreTick, 500);
	}

	private void stopRestoreTimer() {
		handler.removeCallbacks(restoreTick);
	}

	/**
	 * Starts or stops the retry timer only when the flag actually changes.
	 */
	private void setIsRestoringRemoteItem(boolean state) {
		if (isRestoringRemoteItem != state) {
			isRestoringRemoteItem = state;
			if (isRestoringRemoteItem)
				startRestoreTimer();
			else
				stopRestoreTimer();
		}

	}

	/**
	 * Background loader for one container; static so it holds no reference to the fragment, with
	 * interim results passed on through a listener that is set and cleared from outside.
	 */
	private static class UrlLoader extends
			AsyncTaskLoader<MediaItemList>
			implements IMediaItemProvider.InterimResultsListener {

		IMediaItemProvider mediaItemProvider;
		ClientDeviceInfo deviceInfo;
		Context context;
		MediaItem mediaItem;
		String searchString;

		public UrlLoader(Context context, ClientDeviceInfo deviceInfo,
				MediaItem mediaItem, String searchString) {
			super(context);
			this.deviceInfo = deviceInfo;
			this.context = context.getApplicationContext();
			this.mediaItem = mediaItem;

			this.searchString = searchString;
		}

		@Override
		public MediaItemList loadInBackground() {
			MediaItemList mediaItemList = null;
			try {
				if (mediaItem.isPlaylistDevice()) {
					mediaItemProvider = PlaylistMediaProvider
							.getInstance(getContext());
				} else if (mediaItem.isLocalDevice()) {
					mediaItemProvider = new LocalMediaItemProvider();
				} else {
					if (deviceInfo == null) {
						throw new Exception(
								getContext().getString(
										R.string.device_not_available_error));
					}
					mediaItemProvider = new UpnpMediaProvider(context,
							deviceInfo);
				}

				mediaItemProvider.setInterimResultsListener(this);
				if (searchString != null) {
					if (searchString.length() == 0) {
						mediaItemList = new MediaItemList(mediaItem); // empty
					} else {
						mediaItemList = mediaItemProvider.search(context,
								mediaItem, searchString);
					}

				} else {
					mediaItemList = mediaItemProvider.getMediaItemList(context,
							mediaItem);
				}
			} catch (Exception ex) {

				// Any failure, including a missing device, becomes a list holding one error item,
				// so the view always gets a result to show.
				mediaItemList = new MediaItemList(mediaItem);
				mediaItemList.add(LocalMediaItemProvider.makeErrorMediaItem(
						context, ex));

			}

			return mediaItemList;
		}

		@Override
		public void onStartLoading() {
			forceLoad();
		}

		/**
		 * A result arriving after reset only releases the provider; a result is passed on only
		 * while the loader is started.
		 */
		@Override
		public void deliverResult(MediaItemList data) {

			if (isReset()) {
				// An async query came in while the loader is stopped. We
				// don't need the result.
				freeResources();
			}

			if (isStarted()) {
				// If the Loader is in a started state, have the superclass
				// deliver the
				// results to the client.
				super.deliverResult(data);
			}

		}

		/**
		 * Detaches this loader from the provider before cancelling it, so a cancelled provider can
		 * no longer push interim results here.
		 */
		private void releaseMediaProvider() {
			if (mediaItemProvider != null) {
				mediaItemProvider.setInterimResultsListener(null);
				mediaItemProvider.cancel();
				mediaItemProvider = null;
			}

		}

		/**
		 * Cancelling also cancels the provider's own work, not just the background task.
		 */
		@Override
		public boolean cancelLoad() {
			boolean result = super.cancelLoad();

			releaseMediaProvider();
			return result;

		}

		@Override
		public void onCanceled(MediaItemList mediaItemList) {
			releaseMediaProvider();
			super.onCanceled(mediaItemList);
		}

		private void freeResources() {
			releaseMediaProvider();
		}

		public static interface InterimResultsListener {
			void onInterimResult(MediaItemList result);
		}

		/**
		 * Called by the provider while loading; interim lists go to whatever listener is currently
		 * set.
		 */
		@Override
		public void onInterimResults(MediaItemList mediaItemList) {
			if (interimResultListener != null) {
				interimResultListener.onInterimResult(mediaItemList);
			}
		}

		InterimResultsListener interimResultListener;

		public void setInterimResultListener(InterimResultsListener listener) {
			this.interimResultListener = listener;

		}

		/**
		 * Changing the search string on a started loader forces a fresh load with it.
		 */
		public void setSearchString(String searchString) {
			this.searchString = searchString;

			if (isStarted())
				forceLoad();

		}

	}

	/**
	 * Runs once per view, guarded by loader == null, and needs the data model and an activity. It
	 * is re-entered from restoreTick while a remote device is being looked for.
	 */
	private void initLoader() {
		if (loader == null && dataModelFragment != null
				&& getActivity() != null) {

			loaderID = getArguments().getInt("loaderID");

			MediaItem mediaItem = (MediaItem) getArguments().getParcelable(
					"mediaItem");

			// While the activity is restoring a remote item whose content-directory device is not
			// known yet, a status message is shown and a retry is scheduled instead of loading.
			if (mediaItem.isRemoteDevice() && activity.isRestoringRemoteItem()) {
				ClientDeviceInfo deviceInfo = dataModelFragment
						.getContentDirectoryDeviceInfo(mediaItem.getDeviceID());
				if (deviceInfo == null)

					try {
						TwoPlayer2Activity twoPlayer2Activity = (TwoPlayer2Activity) getActivity();
						// The 12000 ms search window is measured from the first failed attempt, so
						// with 500 ms ticks there are about 24 retries.
						if (searchStartTime == 0)
							searchStartTime = SystemClock.uptimeMillis();
						long time = SystemClock.uptimeMillis();

						// keep showing a status message and retrying until the device turns up or time runs out
						if (time < searchStartTime + (long) 12000) {
							String progressMessage = String.format(
									twoPlayer2Activity
											.getString(R.string.searching_for_network_device_progress_message_1networkdevicename),
									twoPlayer2Activity
											.getRestoredDeviceName());
							if (mediaItemListView != null) {
								MediaItemList statusList = new MediaItemList(
										mediaItem);
								statusList.add(MediaItem
										.createStatusMessage(progressMessage));
								mediaItemListView.setMediaItemList(statusList);
							}
							// The explicit restart reschedules the tick on every retry, since
							// setIsRestoringRemoteItem only starts the timer when the flag
							// changes.
							setIsRestoringRemoteItem(true);
							startRestoreTimer();
							return;
						}
					} catch (Throwable ex) {

					}

				// stop restoring
				activity.setIsRestoringRemoteItem(false);
				// Reached when the device was found, the window ran out or building the message
				// threw. Restoring ends and the list is cleared before the normal load, which
				// shows the device-unavailable error item if the device is still missing.
				setIsRestoringRemoteItem(false);
				if (mediaItemListView != null)
					mediaItemListView.setMediaItemList(new MediaItemList(
							mediaItem));

			}

			// The loader bundle carries the item and the current search string; initLoader reuses
			// an existing loader with this id if the manager still has one.
			Bundle args = new Bundle();
			args.putParcelable("mediaItem", mediaItem);
			args.putString("searchString", searchString);
			loader = (UrlLoader) getLoaderManager().initLoader(loaderID, args,
					this);

		}
	}

	/**
	 * The list view does the move; the flag marks the playlist for saving.
	 */
	protected void onContentMoveToEnd() {
		mediaItemListView.moveSelectedItemsToEnd();
		listChanged = true;
	}

	protected void onContentMoveToStart() {
		mediaItemListView.moveSelectedItemsToStart();
		listChanged = true;
	}

	protected void onContentMoveDown() {
		mediaItemListView.moveSelectedItemsDown();
		listChanged = true;
	}

	protected void onContentMoveUp() {
		mediaItemListView.moveSelectedItemsUp();
		listChanged = true;
	}

	/**
	 * Deletion happens only after confirmation; cancelling changes nothing.
	 */
	protected void onContentDiscard() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog.setTitle(R.string.app_name);

		alertDialog.setIcon(R.drawable.ic_dialog_playlist);

		// Setting Dialog Message
		alertDialog.setMessage(R.string.dialog_prompt_for_delete);

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(R.string.delete_dialog_ok_button_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mediaItemListView.deleteSelected();
						listChanged = true;
					}
				});

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(R.string.cancel_button_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Showing Alert Message
		alertDialog.create().show();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The grid for album lists is allowed only when the "albumViewStyle" preference is "0",
		// which is also its default.
		useAlbumGridView = "0".equals(Utility.getDefaultSharedPreferences(getActivity()).getString("albumViewStyle","0"));
		
		if (getActivity() instanceof ActionBarActivity)
		{
			ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
			mActionModeHelper = actionBarActivity.getActionBarHelper();
		}

		lastPlayerState = null;
		// A view made again (back from the stack) starts as the list; the reload swaps to the grid.
		useGridView = false;
		super.onCreateView(inflater, container, savedInstanceState);

		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

		MediaItem mediaItem = (MediaItem) getArguments().getParcelable(
				"mediaItem");
		View CV = null;

		// The default layout is the list layout, except on Google TV, where the grid layout is
		// used.
		int defaultResource = R.layout.media_list_view_fragment;
		isGoogleTv = Utility.isGoogleTv(getActivity());
		if (isGoogleTv)
			defaultResource = R.layout.media_grid_view_fragment;
			
		// Search containers: the list may be editable for playlists, and this fragment subscribes
		// to the activity's search text.
		if (mediaItem.getContentType().contains("$search$")) {
			CV = inflater.inflate(defaultResource, container, false);
			mediaItemListView = (IMediaListView) CV
					.findViewById(R.id.mediaListView);
			waitProgressBar = (ProgressBar) CV
					.findViewById(R.id.wait_indicator);
			// Playlist containers get an editable list, which enables selection and the edit
			// action mode.
			if (mediaItem.getContentType().startsWith(
					"object.container.$playlist$"))
				mediaItemListView.setEditable(true);

			mediaItemListView.setSearchMode(true);
			searchMode = true;
			searchString = "";

			mediaItemListView.setMediaItemList(mediaItemList);
			activity.setOnSearchTextChanged(this);
		} else if (mediaItem.getContentType().startsWith(
				"object.container.album.musicAlbum")) {

			slowFadeInAnimation = AnimationUtils.loadAnimation(context,
					R.anim.slow_fade_in);

			CV = inflater.inflate(R.layout.album_view_fragment, container,
					false);
			mediaItemListView = (IMediaListView) CV
					.findViewById(R.id.mediaListView);
			waitProgressBar = (ProgressBar) CV
					.findViewById(R.id.wait_indicator);

			titleView = (TextView) CV.findViewById(R.id.titleView);
			subtitleView = (TextView) CV.findViewById(R.id.subtitleView);

			albumImageView = (UrlImageView) CV
					.findViewById(R.id.albumImageView);
			albumImageView.setCacheEnable(false);
			titleButton = (LinearLayoutButton) CV
					.findViewById(R.id.titleButton);
			

			titleView.setText(mediaItem.getTitle(context));

			subtitleView.setText(mediaItem.getSubTitle(context));

			albumImageView.setLoadAnimation(slowFadeInAnimation);
				
			// The album image is loaded with the item's art; the second argument is true only on a
			// fresh creation, not when saved state exists.
			albumImageView.setMediaItem(mediaItem,savedInstanceState==null);
			titleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (activity != null)
						activity.onAlbumClicked(mediaItemList);
				}
			});
			
			// In landscape the album image is also clickable and does the same as the title
			// button.
			if (Utility.isLandscape(context)){
	            albumImageView.setClickable(true);
	            albumImageView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    activity.onAlbumClicked(mediaItemList);
	                }
	            });
			}
			
		} else {
			// Only the plain browse view may swap between list and grid; playlists clear
			// isDefaultView below and stay in list form.
			isDefaultView = true;
			CV = inflater.inflate(defaultResource, container, false);
			

			listViewControl = (IMediaListView) CV
					.findViewById(R.id.mediaListView);
			gridViewControl = (IMediaListView) CV
					.findViewById(R.id.mediaGridView);
			mediaItemListView = (IMediaListView) CV
					.findViewById(R.id.mediaListView);
			mediaItemListView.setMediaItem(getMediaItem());
			waitProgressBar = (ProgressBar) CV
					.findViewById(R.id.wait_indicator);

			// Editable playlists stay on the list control, because setUseGridView never swaps when
			// isDefaultView is false.
			if (mediaItem.getContentType().startsWith(
					"object.container.$playlist$")) {
				mediaItemListView.setEditable(true);
				isDefaultView = false;
			}

			mediaItemListView.setMediaItemList(mediaItemList);

		}

		emptyTextView = (TextView) CV.findViewById(R.id.emptyListMessage);
		fixUpFocus(mediaItemListView);

		mediaItemListView
				.setOnMediaItemSelectedListener(new IMediaListView.OnMediaItemSelectedListener() {

					@Override
					public void onItemSelected(int position, MediaItem mediaItem) {
						if (activity != null)
							activity.onMediaItemSelected(mediaItemList,
									mediaItem);

					}

					@Override
					public boolean onItemLongClicked(int position,
							MediaItem mediaItem) {
						return activity != null ? activity.onMediaItemLongClicked(
								mediaItemList, mediaItem) : false;
					}

					@Override
					public void onEditSelectionChanged(int numberSelected) {
						// Any selection enters edit mode and an empty selection leaves it, which
						// ties the action bar to the selection count.
						setEditMode(numberSelected != 0);

					}
				});

		firstMetadataUpdate = true;

		dataModelFragment.addPlayerObserver(this);

		initLoader();

		return CV;
	}

	/**
	 * Entering edit mode opens the action bar and takes over the back key; leaving it closes the
	 * action bar and releases the back key. Repeated calls with the same state do nothing.
	 */
	protected void setEditMode(boolean state) {
		if (editMode != state) {
			editMode = state;
			if (editMode) {
				mActionModeHelper.startActionMode(mActionModeCallback);
				if (activity != null)
					activity.setOnBackPressedListener(this);

			} else {
				mActionModeHelper.finishActionMode();
				if (activity != null)
					activity.setOnBackPressedListener(null);

			}
		}

	}

	private boolean getEditMode() {
		return editMode;
	}


	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		if (getEditMode()) {
			setEditMode(false);
			handled = true;
		}
		return handled;
	}

    @Override
    public void onDestroyView() {
            // Timers and listeners registered with the activity are removed first, so none of them
            // fires into a view that is being destroyed.
            if ( activity != null ) {
                stopRestoreTimer();
                activity.setOnBackPressedListener(null);
            }
            handler.removeCallbacks(interrimSearchTimer);
            if (activity != null && searchMode)
                activity.setOnSearchTextChanged(null);
            // The loader is cancelled and reset with the view, so a load finishing later does not
            // deliver into this view.
            if ( loader != null ) {
                loader.cancelLoad();
                loader.reset();
            }
              
            mediaItemListView.setMediaItemList(null);

            mediaItemListView = null;

            dataModelFragment.removePlayerObserver(this);

            super.onDestroyView();
    }

	@Override
	public void onDestroy() {

		dataModelFragment = null;

		// loaderID stays -1 until initLoader has run, so a fragment that never loaded destroys
		// nothing.
		if (loaderID != -1)
			getLoaderManager().destroyLoader(loaderID);

		super.onDestroy();
	}

	/**
	 * Drops a queued interim result under the same lock the loader thread uses to post one.
	 */
	private void cancelInterimResult() {
		synchronized (interimResultLock) {
			if ( interimResultRunnable != null ) {
				handler.removeCallbacks(interimResultRunnable);
				interimResultRunnable = null;
			}
		}
	}

	/**
	 * The view is swapped only for the plain browse view, when the album-grid preference allows
	 * it, and only when the wanted mode differs from the current one.
	 */
	private void setUseGridView(boolean useGridView) {
		if ( this.useGridView != useGridView ) {
			this.useGridView = useGridView;
			if ( isDefaultView && useAlbumGridView )
				swapGridView(this.useGridView);
		}

	}

	/**
	 * Detaches the old control, shows the other one, then binds the item, the list and a new
	 * selection listener to it; all three controls must exist.
	 */
	private void swapGridView(boolean useGridView) {
		if ( gridViewControl != null && listViewControl != null && mediaItemListView != null ) {
			
			mediaItemListView.setMediaItem(null);
			mediaItemListView.setMediaItemList(null);
			mediaItemListView = null;
	
			if (useGridView) {
				listViewControl.setVisibility(View.GONE);
				gridViewControl.setVisibility(View.VISIBLE);
				mediaItemListView = gridViewControl;
				// The grid has 5 columns in landscape and 3 in portrait.
				if (Utility.isLandscape(getActivity()))
					gridViewControl.setColumnCount(5);
				else
					gridViewControl.setColumnCount(3);
			} else {
				listViewControl.setVisibility(View.VISIBLE);
				gridViewControl.setVisibility(View.GONE);
				mediaItemListView = listViewControl;
			}
	
			fixUpFocus(mediaItemListView);
	
			mediaItemListView.setMediaItem(getMediaItem());
			mediaItemListView.setMediaItemList(mediaItemList);
	
			mediaItemListView
					.setOnMediaItemSelectedListener(new IMediaListView.OnMediaItemSelectedListener() {
	
						@Override
						public void onItemSelected(int position,
								MediaItem mediaItem) {
							if (activity != null)
								activity.onMediaItemSelected(mediaItemList,
										mediaItem);
	
						}
	
						@Override
						public boolean onItemLongClicked(int position,
								MediaItem mediaItem) {
							return activity != null ? activity
									.onMediaItemLongClicked(mediaItemList,
											mediaItem) : false;
						}
	
						@Override
						public void onEditSelectionChanged(int numberSelected) {
							setEditMode(numberSelected != 0);
	
						}
					});
		}
	}

	private void onInterimResult(MediaItemList mediaItemList) {
		showResult(mediaItemList);
	}

	private void swapGridViewConditionally(MediaItemList mediaItemList) {
		boolean useGridView = shouldUseGridView(mediaItemList);

		setUseGridView(useGridView);

	}

	/**
	 * Grid form is chosen only for a non-empty list made entirely of audio albums: three albums
	 * give a grid, two albums and one track give a list.
	 */
	private boolean shouldUseGridView(MediaItemList mediaItemList2) {
		if (mediaItemList2.size() == 0)
			return false;

		for (int i = 0; i < mediaItemList2.size(); i++) {
			MediaItem item = mediaItemList2.get(i);
			if (!item.isAudioAlbum())
				return false;

		}

		return true;
	}

	@Override
	public Loader<MediaItemList> onCreateLoader(int id, Bundle args) {

		MediaItem mediaItem = (MediaItem) args.getParcelable("mediaItem");
		String searchString = args.getString("searchString");

		// The loader is built with the fragment's current search string, which is the value
		// applySearchString has just set.
		searchString = this.searchString;

		// Each new loader restarts the wait timing used for the spinner and the fade-in.
		startWaitingTimer();

		ClientDeviceInfo deviceInfo = dataModelFragment
				.getContentDirectoryDeviceInfo(mediaItem.getDeviceID());
		final UrlLoader result = new UrlLoader(context, deviceInfo, mediaItem,
				searchString);

		result.setInterimResultListener(new UrlLoader.InterimResultsListener() {

			@Override
			public void onInterimResult(MediaItemList mediaItemList) {
				// Runs on the loader's background thread. Any interim result still queued is
				// replaced, and the identity check in run() skips a runnable that has been
				// replaced after it was posted.
				synchronized (interimResultLock) {
					final MediaItemList myList = mediaItemList;
					if (interimResultRunnable != null) {
						handler.removeCallbacks(interimResultRunnable);
						interimResultRunnable = null;
					}

					// only the most recently posted interim result gets shown
					interimResultRunnable = new Runnable() {

						@Override
						public void run() {
							if (interimResultRunnable == this) {
								MediaItemViewFragment.this.onInterimResult(myList);
							}

						}
					};

					handler.post(interimResultRunnable);

				}

			}
		});

		return result;

	}

	private Object interimResultLock = new Object();

	Runnable interimResultRunnable;
	boolean useGridView = false;

	UrlLoader loader;

	boolean loadComplete;

	MediaItemList mediaItemList;

	@Override
	public void onLoadFinished(Loader<MediaItemList> loader,
			MediaItemList mediaItemList) {

		((UrlLoader) loader).setInterimResultListener(null);
		// The final result supersedes any interim result still waiting on the handler.
		cancelInterimResult();

		this.mediaItemList = mediaItemList;
		loadComplete = true;
		showResult(mediaItemList);

	}

	private void showResult(MediaItemList mediaItemList) {

		// Any result, interim or final, ends a pending search, which lets the enter-key path move
		// focus to the list.
		searchPending = false;

		swapGridViewConditionally(mediaItemList);

		stopWaitingTimer();

		waitTimerStartTime = 0;
		if (waitProgressBar != null) {
			waitProgressBar.setVisibility(View.GONE);
			// The grid fades in only if the spinner had actually been shown and the grid is the
			// control in use.
			if (waitProgressBarShown) {
				waitProgressBarShown = false;
				if (gridViewControl != null) {
					Animation animation = AnimationUtils.loadAnimation(context,
							R.anim.fast_fade_in);
					if (useGridView)
						gridViewControl.startAnimation(animation);
				}
			}
		}

		this.mediaItemList = mediaItemList;
		firstMetadataUpdate = true;

		// Metadata stored before this list arrived is applied now, so the playing item is marked
		// at once.
		if (lastPlayerMetadata != null && this.mediaItemList != null) {

			this.mediaItemList.setNowPlaying(lastPlayerMetadata.getDeviceID(),
					lastPlayerMetadata.getNodeID());
			firstMetadataUpdate = false;
		}

		if (mediaItemListView != null) {
			// The list fades in only when the wait was long enough, per isFadeInRequired.
			if (isFadeInRequired())
				mediaItemListView.startAnimation(fadeInAnimation);
			mediaItemListView.setMediaItemList(mediaItemList);
		}

		// The empty-list message shows exactly when the result has no items.
		if (emptyTextView != null) {
			if (this.mediaItemList.size() == 0)
				emptyTextView.setVisibility(View.VISIBLE);
			else
				emptyTextView.setVisibility(View.GONE);

		}
		setFocusToList();

	}

	private void setFocusToList() {
		// Focus moves to the list only outside touch mode and while the search box is not being
		// typed into.
		if (mediaItemListView != null && !mediaItemListView.isInTouchMode()
				&& !searchActive) {
			((View) (mediaItemListView)).requestFocusFromTouch();
		}
	}

	@Override
	public void onLoaderReset(Loader<MediaItemList> loader) {
		((UrlLoader) loader).setInterimResultListener(null);
		// After a reset no interim result may arrive, the spinner timer is stopped and the list
		// reference is dropped.
		cancelInterimResult();
		stopWaitingTimer();

		mediaItemList = null;
	}

	@Override
	public void onPlayerStateChanged(boolean ready) {

	}

	@Override
	public void onPause() {

		// The action mode is closed before the playlist is written.
		mActionModeHelper.finishActionMode();
		
		writePlaylistIfRequired();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setFocusToList();
	}

	private void writePlaylistIfRequired() {
		// Saves only when edit mode is on, something changed and a list is loaded, and only for
		// playlist containers; the flag is cleared afterwards so the same edits are not saved
		// twice.
		if (editMode && listChanged && mediaItemList != null) {
			if (mediaItemList.getMediaItem() != null
					&& mediaItemList.getMediaItem().getContentType()
							.startsWith("object.container.$playlist$")) {

				// The playlist type is read from the container and passed back to setPlaylist
				// together with its title and the edited list.
				int i = PlaylistMediaProvider.getPlaylistType(mediaItemList
						.getMediaItem());
				Assert.assertTrue(i == -1);

				PlaylistMediaProvider provider = PlaylistMediaProvider
						.getInstance(getActivity());
				try {
					provider.setPlaylist(i, mediaItemList.getMediaItem()
							.getTitle(), mediaItemList);
				} catch (Exception ex) {
					Log.error("Unexpected error saving playlist.", ex);
				}

			}

			listChanged = false;
		}

	}

	PlayerState lastPlayerState;
	PlayerMetadata lastPlayerMetadata;

	private boolean firstMetadataUpdate;

	@Override
	public void updateProgress(long positionMs, long lengthMs) {

	}

	@Override
	public void onMetadataChanged(PlayerMetadata metadata) {

		// Remembered so that a list that arrives later can be marked as well; a list already
		// loaded is updated now.
		lastPlayerMetadata = metadata;
		firstMetadataUpdate = false;

		if (mediaItemList != null)
			mediaItemList.setNowPlaying(metadata.getDeviceID(),
					metadata.getNodeID());

	}

	@Override
	public void updatePlayerState(PlayerState playerState) {
		lastPlayerState = playerState;
	}

	@Override
	public boolean showPlayerError(String errorMessage) {
		return false;
	}

	@Override
	public void autoSeekStateChanged(boolean on) {

	}

	@Override
	public void onVolumeChanged(int volumeType, boolean muted, int volume,
			int maxVolume) {

	}

	String searchString;
	boolean searchMode;
	private TextView emptyTextView;

	@Override
	public void onOutputDeviceChanged(String friendlyName) {

	}

	@Override
	public void onMediaItemDeleted(MediaItem mediaItem) {
		// Removes the deleted item from the loaded list by device and node id; with no list loaded
		// nothing happens.
		if (mediaItemList != null)
			mediaItemList.remove(mediaItem.getDeviceID(), mediaItem.getNodeID());
	}

	@Override
	public void onSearchTextChanged2(Editable s, boolean enterPressed) {

		// Typing marks the search as active, which keeps focus in the search box; pressing enter
		// ends that.
		searchActive = !enterPressed;

		String searchString = s.toString();
		searchString = searchString.trim();
		// While typing, terms shorter than 3 characters count as empty, so "ab" clears the results
		// and "abc" searches; with enter even "ab" is searched.
		if (!enterPressed && searchString.length() < 3)
			searchString = "";

		this.searchString = searchString;

		// Typing re-arms a 1000 ms timer, so the search runs only after a one-second pause; enter
		// applies it at once.
		if (!enterPressed) {
			handler.removeCallbacks(interrimSearchTimer);
			handler.postDelayed(interrimSearchTimer, 1000);
		} else {

			applySearchString();

			if (!searchPending)
				setFocusToList();

		}
	}

	/**
	 * Debounce timer for typed search text; it applies whatever searchString holds when it fires.
	 */
	Runnable interrimSearchTimer = new Runnable() {

		@Override
		public void run() {
			applySearchString();

		}
	};

	private long searchStartTime;
	String appliedSearchString = "";
	private boolean searchActive;
	boolean searchPending;
	private boolean isDefaultView;

	private void applySearchString() {
		// Restarts the loader only when the text differs from the last applied one, so repeated
		// keystrokes that trim to the same term do not reload.
		if (!Utility.compareStrings(searchString, appliedSearchString)) {

			appliedSearchString = searchString;

			Bundle args = new Bundle();

			MediaItem mediaItem = (MediaItem) getArguments().getParcelable(
					"mediaItem");

			args.putParcelable("mediaItem", mediaItem);
			args.putString("searchString", searchString);

			// Before the first load there is no loader to restart; the new string is then picked
			// up when initLoader creates it.
			if (loader != null) {
				searchPending = true;
				this.getLoaderManager().restartLoader(

				loaderID, args, this);
			}
		}
	}

	@Override
	public void onServiceBinderDied() {

	}

}
