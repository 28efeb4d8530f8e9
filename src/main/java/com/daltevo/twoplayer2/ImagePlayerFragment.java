/*
 * Shows a playlist of images full screen, one at a time, driven by state and metadata that a
 * DataModelFragment pushes to this observer. When onMetadataChanged sees a new album-art URL,
 * showImage asks a background RequestServer thread to turn it into a local file, either by a
 * content-URI lookup or by an HTTP download into a temp file kept in a six-slot most-recent-first
 * cache. The file is then decoded and scaled on an AsyncTask and cube-rotated in through two
 * alternating ImageViews. Control bars hide themselves six seconds after the last interaction, and
 * updatePlayerState refreshes the controls and takes or drops wake locks.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltevo.common.IPlatformUtilities;
import com.daltevo.common.Log;
import com.daltevo.common.PlatformUtilities;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.CubeRotationAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Full-screen image player. Playback is controlled through the
 * DataModelFragment; images are downloaded and cached by a background
 * request server.
 */
public class ImagePlayerFragment extends Fragment implements
		DataModelFragment.IPlayerObserver,
		IPlatformUtilities.CompatibleOnSystemUiVisibilityChangedListener, PlayerActivity.PlayerKeyObserver {

	// View ids and related privates
	private Context context;

	private RelativeLayout frameView;
	private ImageView imageView1;
	private ImageView imageView2;
	/**
	 * Bitmap shown in the view most recently filled by showImage. The next showImage moves it to
	 * lastBitmap, and onDestroyView recycles it.
	 */
	Bitmap currentBitmap;
	protected boolean cancelTrackSeek;
	/**
	 * Bitmap of the view that is rotating out. It is recycled only when a further image arrives,
	 * one showImage call later, so the outgoing animation still draws valid pixels.
	 */
	Bitmap lastBitmap;

	private SeekBar trackSeekBar;
	/**
	 * True while the user drags the seek bar. While it is set, updatePosition leaves the bar and
	 * its labels alone, so incoming state updates do not overwrite the drag.
	 */
	private boolean trackingSeekBar;
	private ImageButton actionButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private DeviceSelectSpinner outputDeviceSelectSpinner;
	private ImageButton playModeButton;

	private View playerControlBar;
	private View topPlayerControlBar;
	private LinearLayout trackSeekBarPanel;
	private TextView positionTextView;
	private TextView durationTextView;
	private View remoteControlIndicator;

	private Animation slideInBottom;
	private Animation slideOutBottom;
	private Animation slideInTop;
	private Animation slideOutTop;

	private boolean playerStateReady;

	/**
	 * Once set, showError ignores later messages, so at most one alert dialog is opened.
	 */
	private boolean inErrorDialog;
	/**
	 * Set again in onCreateView and cleared on the first changed image URL. It lets the bars be
	 * hidden without animation when the first metadata reports remote control.
	 */
	private boolean firstMetadataRequest;

	// DataModelFragment supplies the metadata and media data, plus control
	// method calls
	private DataModelFragment dataModelFragment;
	/**
	 * Obtained in onPlayerStateChanged when the player becomes ready, and cleared by
	 * releaseForegroundPlayerServices, which also detaches the image datasource listener.
	 */
	IForegroundPlayerServices foregroundPlayerServices;

	/**
	 * acquireLocks reads this URI. A null value or a non-http scheme means only the screen lock is
	 * taken.
	 */
	private Uri currentUri;

	// Explicit locks
	private WifiManager.WifiLock wifiLock;
	/**
	 * Screen wake lock held while isPlaying is true. setIsPlaying and releaseLocks pair its
	 * acquire with one release.
	 */
	PowerManager.WakeLock screenLock;

	/**
	 * The in and out animations for each direction are started together on the incoming and
	 * outgoing ImageView in showImage.
	 */
	private CubeRotationAnimation rotateInFromLeftAnimation;
	private CubeRotationAnimation rotateOutFromLeftAnimation;

	private CubeRotationAnimation rotateInFromRightAnimation;
	private CubeRotationAnimation rotateOutFromRightAnimation;

	private IPlatformUtilities platformUtilities;

	private Context getContext() {
		return context;
	}

	/**
	 * Replaced wholesale by updatePlayerState. onCreateView and onResume put in a default
	 * PlayerState, so click handlers and updateControls have an object to query before the first
	 * update arrives.
	 */
	private PlayerState currentPlayerState;

	PlayerActivity activity;

	int preferredResource;

	public ImagePlayerFragment() {
	}

	/**
	 * Disabling also removes focusability, so hidden bars cannot take D-pad focus. The seek bar is
	 * made non-focusable whether enabled or not.
	 */
	private void enableControls(boolean enabled) {
		enableControl(actionButton, enabled);
		enableControl(outputDeviceSelectSpinner, enabled);
		enableControl(stopButton, enabled);
		enableControl(playButton, enabled);
		trackSeekBar.setEnabled(enabled);
		trackSeekBar.setFocusable(false);
		enableControl(nextButton, enabled);
		enableControl(previousButton, enabled);
		enableControl(playModeButton, enabled);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a PlayerActivity; any other host throws ClassCastException
		// here.
		this.activity = (PlayerActivity) activity;
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so that later lifecycle callbacks can use it.
		platformUtilities = PlatformUtilities.create();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Release dependencies
		if (outputDeviceSelectSpinner != null) {
			outputDeviceSelectSpinner.setOnDeviceSelectedListener(null);
			outputDeviceSelectSpinner.setDataModel(null);
		}

		if (lastCacheRequest != null) {
			lastCacheRequest.cancel();
			lastCacheRequest = null;
		}
		
		if (nextCacheRequest != null) {
			nextCacheRequest.cancel();
		}
		
		waitingForImage = false;

		releaseForegroundPlayerServices();

		// Blocks the calling thread until the worker loop has exited; see RequestServer.stop.
		stopCacheRequestThread();

		releaseLocks();

		stopControlTimer();

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the playlist index of the last shown image and whether playback was paused;
		// onCreateView reads both back.
		super.onSaveInstanceState(outState);
		outState.putInt("resumePosition", previousPosition);
		resumePaused = currentPlayerState.isPaused();
		outState.putBoolean("resumePaused", resumePaused);
	}

	@Override
	public void onPause() {

		// Detaches this fragment from key, system-UI and player callbacks. setIsPlaying(false)
		// then releases any held locks, so nothing keeps the screen on while paused.
		activity.removePlayerKeyObserver(this);
		platformUtilities.setOnSystemUiVisibilityChangeListener(this.getView(),
				null);
		dataModelFragment.removePlayerObserver(this);
		dataModelFragment.setPlayerAttached(false);
		setIsPlaying(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		activity.addPlayerKeyObserver(this);
		// A fresh PlayerState and a previousPosition of -1 mean the first image after resuming
		// appears without the cube rotation.
		currentPlayerState = new PlayerState();
		dataModelFragment.setPlayerAttached(true);
		platformUtilities.setOnSystemUiVisibilityChangeListener(getView(), this);
		previousPosition = -1;
		preferredResource =0;
		super.onResume();
		dataModelFragment.addPlayerObserver(this);
		// Syncs the system bar with whether the control bars are currently shown.
		platformUtilities.showSystemBar(this.getView(), controlsShown);

	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// The low-profile flag being set means the system UI was dimmed, so the control bars
		// follow it and hide; any other visibility change shows them.
		if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * position is a playlist index, as set by the seek bar, not a time.
	 */
	protected void seek(int position) {
		if (dataModelFragment != null) {
			dataModelFragment.seekToTrack(position);
		}

	}

	@Override
	public void onDestroyView() {
		// Marked first so nothing treats the views as live while they are torn down. Both retained
		// bitmaps are recycled afterwards.
		viewsCreated = false;
		stopControlTimer();

		super.onDestroyView();

		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
		
		if (lastBitmap != null) {
			lastBitmap.recycle();
			lastBitmap = null;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dataModelFragment = DataModelFragment.getInstance(getContext(),
				getFragmentManager());
		
		// Each direction uses a pair of animations. The incoming view turns from plus or minus 90
		// degrees to 0, and the outgoing view turns from 0 to the opposite 90, giving a cube-face
		// turn.
		rotateInFromRightAnimation = makeRotationAnimation(90, 0);
		rotateOutFromRightAnimation = makeRotationAnimation(0, -90);
		rotateInFromLeftAnimation = makeRotationAnimation(-90, 0);
		rotateOutFromLeftAnimation = makeRotationAnimation(0, 90);
		
		//stay on last frame
		rotateOutFromLeftAnimation.setFillBefore(true);
		rotateOutFromLeftAnimation.setFillAfter(true);
		
		// Must run before initViews, whose updateControls and updatePosition read
		// currentPlayerState.
		resetPlayState();
		super.onCreateView(inflater, container, savedInstanceState);

		// Starts the worker thread. start does nothing if a thread is already running.
		cacheRequestServer.start();

		if (savedInstanceState != null) {
			previousPosition = savedInstanceState.getInt("resumePosition");
			resumePaused = savedInstanceState.getBoolean("resumePaused");
		}

		firstPlayerUpdate = true;

		slideInBottom = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_in_bottom);
		slideOutBottom = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_bottom);

		slideInTop = AnimationUtils
				.loadAnimation(getContext(), R.anim.slide_in_top);
		slideOutTop = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_top);

		View rootView = inflater.inflate(R.layout.image_player_fragment,
				container, false);

		frameView = (RelativeLayout) rootView.findViewById(R.id.imageFrame);
		imageView1 = (ImageView) rootView
				.findViewById(R.id.imageView1);
		imageView2 = (ImageView) rootView
				.findViewById(R.id.imageView2);
		trackSeekBarPanel = (LinearLayout) rootView
				.findViewById(R.id.trackSeekBarPanel);

		// Both image views stay invisible until showImage makes one of them visible.
		imageView1.setVisibility(View.INVISIBLE);
		imageView2.setVisibility(View.INVISIBLE);
		controlsShown = false;
		topPlayerControlBar = rootView.findViewById(R.id.topPlayerControlBar);
		playerControlBar = rootView.findViewById(R.id.playerControlBar);

		trackSeekBar = (SeekBar) rootView.findViewById(R.id.trackSeekBar);
		positionTextView = (TextView) rootView
				.findViewById(R.id.positionTextView);
		durationTextView = (TextView) rootView
				.findViewById(R.id.durationTextView);
		playButton = (ImageButton) rootView.findViewById(R.id.playButton);

		stopButton = (ImageButton) rootView.findViewById(R.id.stopButton);
		
		nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		previousButton = (ImageButton) rootView
				.findViewById(R.id.previousButton);
		playModeButton = (ImageButton) rootView
				.findViewById(R.id.playModeButton);

		actionButton = (ImageButton) rootView.findViewById(R.id.backButton);
		outputDeviceSelectSpinner = (DeviceSelectSpinner) rootView
				.findViewById(R.id.outputDeviceSpinner);
		remoteControlIndicator = rootView
				.findViewById(R.id.remote_control_indicator);

		// findViewById returns null when the layout has no spinner, so every use of it is
		// null-checked.
		if (outputDeviceSelectSpinner != null) {
			outputDeviceSelectSpinner
					.setDeviceClass("urn:schemas-upnp-org:service:AVTransport:1");
			outputDeviceSelectSpinner.setDataModel(dataModelFragment);
			outputDeviceSelectSpinner
					.setOnDeviceSelectedListener(new DeviceSelectSpinner.OnDeviceSelectedListener() {
						@Override
						public void onDeviceSelected(
								ClientDeviceInfo device, 
								boolean userInteraction) {
							if (dataModelFragment != null) {
								dataModelFragment
										.setOutputDevice(device, userInteraction);
							}
						}
					});
		}

		// view is what the edge-zone touch listener measures its width from.
		viewsCreated = true;
		view = rootView;
		initViews();
		firstMetadataRequest = true;
		requestDefaultFocus();
		return rootView;
	}

	/**
	 * Puts D-pad focus on stop in playback mode 3 and on play otherwise; requestTVFocus moves
	 * focus only on some devices.
	 */
	private void requestDefaultFocus() {
		// Only request stopButton if remote (playback mode 3)
		if (currentPlayerState != null
				&& currentPlayerState.getPlaybackMode() == 3) {
			requestTVFocus(stopButton);
		} else {
			requestTVFocus(playButton);
		}
	}

	/**
	 * Rotation pivots on the view's centre (0.5 relative to its own size) and lasts 1500 ms. Fill
	 * before and after keep the start and end transforms applied outside the run.
	 */
	private CubeRotationAnimation makeRotationAnimation(float fromDegrees, float toDegrees) {
		CubeRotationAnimation result = new CubeRotationAnimation(fromDegrees,
				toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		result.setFillBefore(true);
		result.setFillAfter(true);
		result.setDuration(1500);
		return result;
	}

	/**
	 * Returning true for ACTION_DOWN consumes the gesture on the bar. Taps on the bars therefore
	 * only restart the hide timer and never reach the root view's paging listener.
	 */
	private View.OnTouchListener playerControlBarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean result = false;
			boolean isActionDown = (event.getAction() == MotionEvent.ACTION_DOWN);
			if (isActionDown) {
				startControlTimer();
				result = true;
			}
			return result;
		}
	};

	private void initViews() {
		// Controls start visible, with the six-second hide timer running.
		controlsShown = true;
		startControlTimer();

		playerControlBar.setOnTouchListener(playerControlBarTouchListener);
		topPlayerControlBar.setOnTouchListener(playerControlBarTouchListener);

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startControlTimer();
				// The stop request is sent only when the current state allows stopping.
				if (currentPlayerState.canStop())
					dataModelFragment.stop();

			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startControlTimer();
				// One button toggles playback. Pause takes precedence when both pause and play are
				// allowed.
				if (currentPlayerState.canPause()) {
					dataModelFragment.pause();
				} else if (currentPlayerState.canPlay()) {
					dataModelFragment.play();
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paging is allowed only when the state can play or pause; see canSeek.
				if (canSeek()) {
					startControlTimer();
					nextImage();
				}
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSeek()) {
					startControlTimer();
					previousImage();
				}
			}
		});

		trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Unlocking restarts the hide timer. If the state can neither play nor pause, the
				// bar snaps back to the real position instead of seeking.
				unlockControlTimer();
				startControlTimer();
				trackingSeekBar = false;
				int position = seekBar.getProgress();
				if (!currentPlayerState.canPause() && !currentPlayerState.canPlay()) {
					updatePosition();
				} else {
					seek(position);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				trackingSeekBar = true;
				cancelTrackSeek = false;
				lockControlTimer();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (durationTextView != null) {
						// The label is one-based, so progress 0 shows "1", matching the count
						// shown by updatePosition.
						positionTextView.setText(Integer.toString(progress + 1));
					}
				}
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Detaches from the player service before finishing, so the service stops calling
				// back into this fragment.
				if (activity != null) {
					releaseForegroundPlayerServices();
					activity.finish();
				}
			}
		});

		playModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataModelFragment != null) {
					startControlTimer();
					dataModelFragment.nextPlayMode();
				}
			}
		});

		updateControls();
		updatePosition();

		view.setOnTouchListener(viewTouchListener);
	}

	/**
	 * False before any state exists, and when the state allows neither play nor pause.
	 */
	private boolean canSeek() {
		return currentPlayerState != null && (currentPlayerState.canPlay() || currentPlayerState
				.canPause());
	}

	/**
	 * Direction flag written by previousImage and nextImage. showImage works out the direction
	 * from playlist positions instead.
	 */
	boolean isNextImage;

	private void previousImage() {
		// Ignored while an image request is still outstanding, so repeated taps cannot queue
		// several track changes.
		if (!waitingForImage) {
			isNextImage = false;
			dataModelFragment.previousTrack();
		}
	}

	private void nextImage() {
		if (!waitingForImage) {
			isNextImage = true;
			dataModelFragment.nextTrack();
		}
	}

	/**
	 * Picks a JPEG, PNG or untyped resource for a width by height screen, or null for a null or
	 * empty list. A one-item list returns that item whatever its type. Otherwise it takes the
	 * lowest resource exceeding the screen in either dimension, else the tallest fitting inside,
	 * else the first acceptable type, else the first resource. Example: for a 1280x720 screen with
	 * 1920x1080, 1280x720 and 640x360, the 1920x1080 resource wins. Without it, 1280x720 wins.
	 */
	public String getBestUrl(TrackMetadata trackMetadata, int width, int height) {
		String result = null;

		MediaResource bestResource = null;
		List<MediaResource> resources = trackMetadata.getResources();
		if (resources != null && resources.size() != 0) {
			if (resources.size() == 1) {
				bestResource = resources.get(0);
			} else {
				int bestHeight = Integer.MAX_VALUE; // pick a smaller better size
													// if we can find one
				for (MediaResource resource : resources) {
					String mimeType = resource.getMimeType();
					// A resource with no MIME type is treated as acceptable; only a known
					// non-JPEG, non-PNG type is skipped.
					if (mimeType != null && !mimeType.startsWith("image/jpeg")
							&& !mimeType.startsWith("image/png"))
						continue;

					// Valid type
					int candidateWidth = resource.getWidth();
					int candidateHeight = resource.getHeight();

					// Smallest resource larger than screen
					if (candidateWidth > width || candidateHeight > height) {

						if (candidateHeight < bestHeight) {
							bestHeight = candidateHeight;
							bestResource = resource;
						}
					}
				}

				if (bestResource == null) { // nothing found, look for the
											// tallest one
					bestHeight = 0;
					for (MediaResource resource : resources) {
						String mimeType = resource.getMimeType();
						if (mimeType != null && !mimeType.startsWith("image/jpeg")
								&& !mimeType.startsWith("image/png"))
							continue;

						// Valid type
						int candidateWidth = resource.getWidth();
						int candidateHeight = resource.getHeight();

						// Tallest resource within the screen
						if (candidateWidth <= width && candidateHeight <= height) {
							if (candidateHeight > bestHeight) {
								bestHeight = candidateHeight;
								bestResource = resource;
							}
						}
					}
				}

				if (bestResource == null) { // still nothing found, take
											// whatever we can get
					for (MediaResource resource : resources) {
						String mimeType = resource.getMimeType();
						if (mimeType == null || mimeType.startsWith("image/jpeg")
								|| mimeType.startsWith("image/png")) {
							bestResource = resource;
							break;
						}
					}
				}

				if (bestResource == null && resources.size() > 0)
					bestResource = resources.get(0); // Nothing suitable found,
														// grab anything
			}
		}

		if (bestResource != null) {
			result = bestResource.getUrl();
		}

		return result;
	}

	/**
	 * Looks up the MediaStore DATA column for the URI and returns a File for the first row's path.
	 * It throws when the query finds no row, and the cursor is closed in every case.
	 */
	public File getImageFile(Uri imageUri) throws Exception {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(imageUri,
				filePathColumn, null, null, null);

		try {
			if (cursor.moveToNext()) {
				String imagePath = cursor.getString(0);
				return new File(imagePath);
				
			} else {
				throw new Exception("Image not found.");
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each CacheRequest delivers at most one of these two calls, posted to its Handler's thread.
	 */
	public static interface RequestCompleteHandler {
		void onRequestComplete(File responseData);

		void onError(Exception ex);
	}

	/**
	 * A single pending download or lookup shared by the UI thread and the worker. A null callback
	 * means the request was either cancelled or already fired, and every access to it is
	 * synchronized.
	 */
	public static class CacheRequest {
		int width;
		int height;
		String url;
		RequestCompleteHandler callback;
		Handler handler;

		CacheRequest(Handler handler, String url, int width, int height,
				RequestCompleteHandler callback) {
			this.width = width;
			this.height = height;
			this.url = url;
			this.callback = callback;
			this.handler = handler;
		}

		/**
		 * Returns true only if it cleared a callback that had not yet fired. It returns false when
		 * the request was already cancelled or completed.
		 */
		public boolean cancel() {
			synchronized (this) {
				boolean result;

				if (callback != null) {
					callback = null;
					result = true;
				} else {
					result = false;
				}

				return result;
			}
		}

		public boolean isCancelled() {
			synchronized (this) {
				return callback == null;
			}
		}

		/**
		 * Taking and clearing the callback under the lock makes delivery happen at most once, even
		 * if cancel races with it. A cancel after the post has been queued does not stop the
		 * posted callback from running.
		 */
		public void fireComplete(final File f) {
			RequestCompleteHandler currCallback;

			synchronized (this) {
				currCallback = callback;
				callback = null;
			}

			if (currCallback != null) {
				final RequestCompleteHandler myCallback = currCallback;
				final File myFile = f;
				handler.post(new Runnable() {
					public void run() {
						myCallback.onRequestComplete(myFile);
					}
				});
			}
		}

		public void fireComplete(final Exception e) {
			RequestCompleteHandler currCallback;

			synchronized (this) {
				currCallback = callback;
				callback = null;
			}

			if (currCallback != null) {
				final RequestCompleteHandler myCallback = currCallback;
				handler.post(new Runnable() {
					public void run() {
						myCallback.onError(e);
					}
				});
			}
		}

	}

	/**
	 * Cache slot for one URL. isTempFile marks a downloaded copy that is deleted on eviction;
	 * files resolved through MediaStore are never deleted.
	 */
	static class MediaCacheEntry {
		public String id;
		public File file;
		public boolean isTempFile;

		public void deleteTempFile() {
			if (isTempFile && file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Single worker thread that resolves queued URLs to local files one at a time. Results are
	 * delivered through each request's Handler.
	 */
	private class RequestServer implements Runnable {

		boolean cancelled;
		/**
		 * Unbounded queue, so put in requestFile does not block on capacity.
		 */
		private BlockingQueue<CacheRequest> queue = new LinkedBlockingQueue<CacheRequest>();
		/**
		 * Slot 0 holds the most recently used entry. Empty slots are null.
		 */
		private MediaCacheEntry[] entries = new MediaCacheEntry[6];
		/**
		 * Volatile so that stop, running on another thread, sees the in-flight GET and can abort
		 * it.
		 */
		private volatile HttpGet getForCancel;
		private Thread cacheRequestThread;

		/**
		 * A cache hit completes at once, but the callback is still posted to the handler. The
		 * callback therefore runs after this method returns, when the caller has already stored
		 * the request.
		 */
		public CacheRequest requestFile(String url, int width, int height,
				RequestCompleteHandler callback) {
			CacheRequest result = new CacheRequest(handler, url, width, height,
					callback);
			File file;
			if ((file = getCacheEntry(url)) != null) {
				result.fireComplete(file);
			} else {
				try {
					queue.put(result);
				} catch (InterruptedException e) {
				}
			}
			return result;
		}

		/**
		 * Linear search by URL. A hit with a file moves to slot 0 and the entries before it shift
		 * down one. Example: a hit at slot 3 moves slots 0 to 2 into 1 to 3. An entry whose file
		 * is null is neither promoted nor returned.
		 */
		private File getCacheEntry(String id) {
			File result = null;
			synchronized (entries) {
				int i;
				MediaCacheEntry foundEntry = null;
				for (i = 0; i < entries.length; i++) {
					if (entries[i] != null && entries[i].id.equals(id)) {
						foundEntry = entries[i];
						break;
					}
				}

				if (foundEntry != null && foundEntry.file != null) {

					for (int j = i; j > 0; j--) {
						entries[j] = entries[j - 1];
					}

					entries[0] = foundEntry;
					result = foundEntry.file;
				}
			}
			return result;
		}

		private static final int NUMBER_OF_CACHE_ENTRIES = 6;

		/**
		 * Evicts the oldest slot, deleting its file if it is a temp copy. It then shifts every
		 * entry down one slot and puts the new one at slot 0.
		 */
		private void addCacheEntry(MediaCacheEntry entry) {
			synchronized (entries) {
				MediaCacheEntry lastEntry = entries[entries.length - 1];
				if (lastEntry != null) {
					lastEntry.deleteTempFile();
				}

				// make room for entry
				for (int i = entries.length - 1; i > 0; i--) {
					entries[i] = entries[i - 1];
				}

				entries[0] = entry;
			}
		}

		/**
		 * Empties every slot and deletes all temp copies. This runs from stop, after the worker
		 * has exited.
		 */
		private void deleteCacheFiles() {
			synchronized (entries) {
				for (int i = 0; i < entries.length; i++) {
					if (entries[i] != null) {
						entries[i].deleteTempFile();
					}
					entries[i] = null;
				}
			}
		}

		// Worker loop: resolves queued requests to local files, downloading
		// http resources into temp files
		public void run() {
			// One HTTP client is created per worker run and reused for every download. The two
			// arguments are passed straight to TwoPlayerHttpClient.create.
			try {
				HttpClient getClient = TwoPlayerHttpClient.create(3000, 15000);

				while (true) {
					if (cancelled)
						break;
					// Blocks until work arrives. An interrupt from stop throws here and ends the
					// loop through the outer catch.
					CacheRequest currentRequest = queue.take();
					if (cancelled)
						break;
					if (currentRequest.isCancelled())
						continue;

					try {

						if (currentRequest.isCancelled())
							continue;

						// Checked again because an earlier queued request for the same URL may
						// have filled the cache since this one was queued.
						File cacheResult = getCacheEntry(currentRequest.url);
						if (cacheResult != null) {
							currentRequest.fireComplete(cacheResult);
							continue;
						}

						String fileUrl = currentRequest.url;

						// content: URIs are resolved locally through MediaStore with no download,
						// and the entry is marked non-temp so eviction leaves the file alone.
						if (fileUrl.startsWith("content:")) {
							try {
								Uri imageUri = Uri.parse(fileUrl);
								File image = getImageFile(imageUri);
								
								MediaCacheEntry entry = new MediaCacheEntry();
								entry.id = currentRequest.url;
								entry.file = image;
								entry.isTempFile = false;
								addCacheEntry(entry);
								currentRequest.fireComplete(image);
								continue;
							} catch (Exception ex) {
								currentRequest.fireComplete(ex);
								continue;
							}
						}

						HttpGet get = new HttpGet(fileUrl);
						getForCancel = get;
						HttpResponse response = getClient.execute(get);
						try {

							// A non-200 status aborts the connection. The thrown exception reaches
							// the catch below and is delivered to onError.
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
								get.abort();
								throw new Exception("Page not found.");
							}

							// A request cancelled while the headers were arriving is dropped
							// without reading the body. The finally block still clears
							// getForCancel.
							if (currentRequest.isCancelled()) {
								get.abort();
								continue;
							}

							InputStream in = response.getEntity().getContent();
							// Every download is saved with a .jpg suffix, whatever the actual
							// content type.
							File f = Utility.getTempFile(getContext(), ".jpg");
							try {
								FileOutputStream fout = new FileOutputStream(f, true);
								boolean complete = false;
								try {
									byte buf[] = new byte[16 * 1024];
									int len;
									while ((len = in.read(buf, 0, buf.length)) != -1) {
										fout.write(buf, 0, len);
										// Cancellation is checked after each chunk of up to 16 KB.
										// The exception skips setting complete, so the partial
										// file is deleted in the finally block.
										if (currentRequest.isCancelled())
											throw new Exception("Request aborted.");
									}
									complete = true;
								} finally {
									Utility.safeClose(fout);
									if (!complete) {
										f.delete();
									}
								}
							} finally {
								Utility.safeClose(in);
							}
							MediaCacheEntry entry = new MediaCacheEntry();
							entry.id = currentRequest.url;
							entry.file = f;
							entry.isTempFile = true;
							addCacheEntry(entry);
							currentRequest.fireComplete(f);
						} finally {
							getForCancel = null;
						}

					} catch (InterruptedException i) {

						throw i;

					} catch (Exception v) {
						currentRequest.fireComplete(v);
					}
				}
			} catch (InterruptedException i) {
			}
			// Requests still queued when the loop ends are dropped without any callback.
			queue.clear();
		}

		/**
		 * Sets the flag and aborts any in-flight GET so a blocked network read returns. It then
		 * interrupts a blocked take and joins until the loop exits, so the caller waits for the
		 * worker to finish. The queue is cleared and cached temp files are deleted even when no
		 * thread was running.
		 */
		public void stop() {
			if (cacheRequestThread != null) {
				cancelled = true;

				// if there's an active request cancel it
				HttpGet get;

				if ((get = getForCancel) != null) {
					try {
						get.abort();
					} catch (Throwable ignored) {
					}
				}

				cacheRequestThread.interrupt();

				try {
					cacheRequestThread.join();
				} catch (InterruptedException ignored) {
				}
				cacheRequestThread = null;
			}
			queue.clear();

			deleteCacheFiles();
		}

		/**
		 * Creates a thread only when none is running. Its priority is one below normal, keeping
		 * downloads behind UI work.
		 */
		public void start() {
			if (cacheRequestThread == null) {
				cacheRequestThread = new Thread(cacheRequestServer);
				cacheRequestThread.setPriority(Thread.NORM_PRIORITY - 1);
				cacheRequestThread.start();
			}
		}
	}

	private RequestServer cacheRequestServer = new RequestServer();

	private void stopCacheRequestThread() {
		cacheRequestServer.stop();
	}

	/**
	 * True from showImage until its request completes or fails. While it is set, previousImage and
	 * nextImage do nothing.
	 */
	boolean waitingForImage;
	/**
	 * Alternates between 0 and 1 to pick which ImageView receives the next image.
	 */
	int viewToggle=0;
	/**
	 * -1 means no image has been shown yet, and the next image then appears without animation.
	 */
	int previousPosition=-1;
	Canvas ditherCanvas = new Canvas();
	Paint ditheredCopyPaint = new Paint(Paint.DITHER_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
	CacheRequest nextCacheRequest;
	CacheRequest lastCacheRequest;
	/**
	 * Incremented by each showImage. A decoded bitmap whose id no longer matches belongs to a
	 * superseded request and is discarded.
	 */
	int imageRequestId;
	
	@SuppressWarnings("deprecation")
	private void showImage(final int position, final String url) {
		final boolean animate = previousPosition != -1;
		final boolean isNextImage = position >= previousPosition;
		this.isNextImage = true;
		
		if (nextCacheRequest != null && !nextCacheRequest.url.equals(url)) {
			nextCacheRequest.cancel();
		
		}


		waitingForImage = true;
		previousPosition = position;
		final int requestId = ++imageRequestId;
		
		// Cancelling the previous request drops its callback unless the completion was already
		// posted. The requestId check below covers that remaining case.
		if (lastCacheRequest != null) {
			lastCacheRequest.cancel();
			lastCacheRequest = null;
		}
		
		final ImageView currentView;
		final ImageView lastView;
		
		if (viewToggle==0) {
			currentView = imageView1;
			lastView = imageView2;
			viewToggle=1;
		} else {
			currentView = imageView2;
			lastView = imageView1;
			viewToggle=0;
		}
		
		// Cleared before loading, so the new view does not briefly show the picture from two
		// images ago.
		currentView.setImageBitmap(null);
		
		// Bitmaps rotate through three roles. The one from two images back is recycled, the
		// current one becomes lastBitmap, and currentBitmap stays empty until decoding finishes.
		if (lastBitmap != null) {
			lastBitmap.recycle();
		}
		lastBitmap = currentBitmap;
		currentBitmap = null;

		int width = currentView.getWidth();
		int height = currentView.getHeight();
		

		currentView.setVisibility(View.VISIBLE);
		final ImageView myView = currentView;
		final ImageView myLastView = lastView;
		// The requested size is the display size, replacing the view size read above.
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		
		lastCacheRequest = cacheRequestServer.requestFile(url, width, height,
				new RequestCompleteHandler() {
					@Override
					public void onRequestComplete(final File file) {
						
						// Runs on the handler's thread. Decoding then moves off it through the
						// AsyncTask.
						waitingForImage = false;
						
						AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

							@Override
							protected Bitmap doInBackground(Void... params) {
								return loadBitmap(file);
							}

							@Override
							protected void onPostExecute(Bitmap result) {
								// A newer showImage has begun since this decode started, so this
								// bitmap is recycled rather than shown.
								if (requestId != imageRequestId) {
									if (result != null) {
										result.recycle();
									}
									return;
								}

								waitingForImage = false;

								currentBitmap = result;

								myView.setImageBitmap(result);

								// With no earlier image, the new view simply becomes visible and
								// the other view is hidden without rotating.
								if (animate) {
									if (isNextImage) {
										myView.startAnimation(rotateInFromRightAnimation);
										myLastView.startAnimation(rotateOutFromRightAnimation);
									} else {
										myView.startAnimation(rotateInFromLeftAnimation);
										myLastView.startAnimation(rotateOutFromLeftAnimation);
									}
									
								} else {
									myView.setAnimation(null);
									myView.setVisibility(View.VISIBLE);
									myLastView.setVisibility(View.INVISIBLE);
								}

							}
						};
						task.execute();
					}

					@Override
					public void onError(Exception ex) {
						waitingForImage = false;
						showError(ex);
					}

				});
		
	}

	/**
	 * A bounds-only decode first gives the source size. The sample size doubles while the image
	 * exceeds the frame in both dimensions or exceeds 2048 in either. Example: 4000x3000 in a
	 * 1280x720 frame becomes 2000x1500 at scale 2, then 1000x750 at scale 4, where the loop stops.
	 * The decoded bitmap is then scaled to fit the frame with its aspect ratio kept.
	 */
	protected Bitmap loadBitmap(File f) {
		Bitmap result;
		int scale = 1;
		
		int frameW = frameView.getWidth();
		int frameH = frameView.getHeight();
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), opt);

		int width = opt.outWidth;
		int height = opt.outHeight;
		
		while ((width>frameW && height>frameH) || width>2048 || height>2048) {
			scale*=2;
			width /= 2;
			height /= 2;
		}
		
		opt.inDither=true;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = scale; 
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither=false;
		Log.debug("Decoding...");
		result = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
		
		if (result != null) {
			// Use high quality aspect-preserving scaling
			width= result.getWidth();
			height= result.getHeight();
			
			// The long casts keep the cross-products from overflowing int. For 1000x750 in
			// 1280x720, 720000 is less than 960000, so the height bounds the image and the width
			// becomes 720*1000/750 = 960.
			boolean fitWidth = width * ((long)frameH) < height * ((long)frameW);
			
			if (!fitWidth) {
				frameH= (int)(frameW* ((long)height) / width);
			} else {
				frameW= (int)(frameH*((long)width) / height);
			}
			
			// The frame-sized RGB_565 copy is drawn with a dithering, filtering paint. The full
			// ARGB_8888 decode is then recycled, and only the smaller copy is kept.
			Bitmap destBitmap = Bitmap
					.createBitmap(frameW, frameH,
							Bitmap.Config.RGB_565);
			
			ditherCanvas.setBitmap(destBitmap);
			
			ditherCanvas.drawBitmap(result, new Rect(0,0,width, height), new Rect(0, 0, frameW, frameH), ditheredCopyPaint);
			result.recycle();
			result = destBitmap;
			Log.debug("Decoding complete.");
		}
		
		
		
		return result;
	}

	@Override
	public void updateProgress(long currentPosition, long duration) {
	}

	/**
	 * Forwarded only when the current state allows playing; pause below follows the same rule.
	 */
	public void play() {
		if (currentPlayerState.canPlay()) {
			if (dataModelFragment != null)
				dataModelFragment.play();
		}
	}

	public void pause() {
		if (currentPlayerState.canPause()) {
			if (dataModelFragment != null)
				dataModelFragment.pause();
		}
	}

	public void stop() {
		if (dataModelFragment != null)
			dataModelFragment.stop();
	}

	boolean firstPlayerUpdate;
	boolean resumePaused;
	boolean controlTimerLocked;

	/**
	 * Used while the seek bar is dragged. hideControls refuses to hide while the lock is set, and
	 * unlocking restarts the timer.
	 */
	private void lockControlTimer() {
		controlTimerLocked = true;
		stopControlTimer();
	}

	private void unlockControlTimer() {
		controlTimerLocked = false;
		startControlTimer();
	}

	/**
	 * Removing the callback before posting keeps at most one pending hide, so each interaction
	 * restarts the full 6000 ms countdown.
	 */
	private void startControlTimer() {
		stopControlTimer();
		handler.postDelayed(controlTimerHandler, 6000);
	}

	private void stopControlTimer() {
		handler.removeCallbacks(controlTimerHandler);
	}

	boolean controlsShown;
	/**
	 * Posted on handler by startControlTimer; when it fires, it hides the bars unless the timer is
	 * locked.
	 */
	Runnable controlTimerHandler = new Runnable() {
		public void run() {
			hideControls();
		}
	};

	/**
	 * Created at field initialization, so it posts to the Looper of the thread that constructs the
	 * fragment.
	 */
	Handler handler = new Handler();

	/**
	 * Does nothing before the views exist. Bars that are already shown only get their hide timer
	 * restarted; otherwise they slide in, controls are refreshed and re-enabled, and default focus
	 * is requested.
	 */
	private void showControls(boolean animate) {
		if (playerControlBar != null) {
			if (!controlsShown) {
				controlsShown = true;
				playerControlBar.setVisibility(View.VISIBLE);
				topPlayerControlBar.setVisibility(View.VISIBLE);
				if (animate) {
					playerControlBar.startAnimation(slideInBottom);
					topPlayerControlBar.startAnimation(slideInTop);
				}
				platformUtilities.showSystemBar(this.getView(), true);

				updateControls();
				enableControls(true);
				requestDefaultFocus();
			}
			startControlTimer();
		}
	}

	private void enableControl(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
			view.setFocusable(enabled);
		}
	}

	private void showControls() {
		showControls(true);
	}

	/**
	 * Does nothing while the bars are hidden or the timer is locked, but always cancels the
	 * pending timer. The animated path leaves visibility untouched and lets the slide-out
	 * animation end the bars' display.
	 */
	private void hideControls(boolean animate) {
		if (controlsShown && !controlTimerLocked) {
			controlsShown = false;
			if (playerControlBar != null) {
				if (animate) {
					playerControlBar.startAnimation(slideOutBottom);
					topPlayerControlBar.startAnimation(slideOutTop);
				} else {
					playerControlBar.setVisibility(View.GONE);
					topPlayerControlBar.setVisibility(View.GONE);
				}
			}
			platformUtilities.showSystemBar(this.getView(), false);
			enableControls(false);
		}
		stopControlTimer();
	}

	private void hideControls() {
		hideControls(true);
	}

	/**
	 * Splits the screen width into fifths. Example: on a 1000-pixel view, x below 200 goes back, x
	 * above 800 goes forward, and anything between toggles the bars.
	 */
	View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
				float x = event.getX();
				
				if (view != null) {
					if (x < view.getWidth() / 5) {
						previousImage();
					} else if (x > (view.getWidth() - view.getWidth() / 5)) {
						nextImage();
					} else {
						toggleControlView();
					}
				}
			}
			return result;
		}
	};

	/**
	 * The focus request is posted so that it runs after showControls has made the bars visible and
	 * focusable.
	 */
	private void toggleControlView() {
		if (playerControlBar != null) {
			if (!controlsShown) {
				showControls();
				handler.post(new Runnable() {
					public void run() {
						if (playButton != null) {
							ImagePlayerFragment.this.requestDefaultFocus();
						}
					}
				});

			} else {
				hideControls();
			}
		}
	}

	View view;

	/**
	 * The listener is detached before release, and RemoteException is ignored. The field is
	 * cleared either way, so a second call does nothing.
	 */
	private void releaseForegroundPlayerServices() {
		if (foregroundPlayerServices != null) {
			try {
				foregroundPlayerServices.setImageDatasourceListener(null);
				foregroundPlayerServices.release();
			} catch (RemoteException e) {
			}
			foregroundPlayerServices = null;
		}
	}

	/**
	 * Binder callbacks arrive off the main thread, so stop is posted to handler before touching
	 * the fragment. The other callbacks are ignored.
	 */
	private IDatasourceListener datasourceListener = new IDatasourceListener.Stub() {

		@Override
		public void stop() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onStopFromBackground();
				}});
		}

		@Override
		public void start() throws RemoteException {
		}

		@Override
		public void seekTo(int arg) throws RemoteException {
		}

		@Override
		public void resume(TrackMetadata trackMetadata,
				MediaResource nRes, int timeMSecs,
				int triggerMode) throws RemoteException {
		}

		@Override
		public void pause() throws RemoteException {
		}

		@Override
		public void onSetDatasource(TrackMetadata trackMetadata,
				MediaResource nextResource, int startPosition,
				int triggerMode, boolean calledFromNext) throws RemoteException {
		}

		@Override
		public void onOuputDeviceChanged(String deviceID) throws RemoteException {
		}};
		
	/**
	 * Finishes the activity only while the fragment is still attached to it.
	 */
	protected void onStopFromBackground() {
		if (this.getActivity() != null) {
			releaseForegroundPlayerServices();
			this.getActivity().finish();
		}
	}

	@Override
	public void onPlayerStateChanged(boolean ready) {
		playerStateReady = ready;
		if (playerStateReady) {
			if (foregroundPlayerServices == null) {
				foregroundPlayerServices = dataModelFragment
						.getForegroundPlayerServices();
				
				try {
					foregroundPlayerServices.setImageDatasourceListener(datasourceListener);
				} catch (RemoteException e) {
				}
				
			}
		} else {
			releaseForegroundPlayerServices();
		}
	}

	/**
	 * Calls setVisibility only when the visibility actually changes.
	 */
	private static void updateVisibility(View v, int visibility) {
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Shows the playlist position on the seek bar with one-based labels. Example: 10 items at
	 * index 3 show "4" and "10", with max 9 and progress 3. A single-item playlist hides the
	 * panel. An empty one disables the bar, clears the labels and sets the max to -1.
	 */
	public void updatePosition() {
		if (trackSeekBar != null) {
			if (currentPlayerState.getPlaylistItems() == 1) {
				updateVisibility(trackSeekBarPanel, View.GONE);
				
			} else {
				updateVisibility(trackSeekBarPanel, View.VISIBLE);
				if (!trackingSeekBar) {
					if (currentPlayerState.getPlaylistItems() == 0) {
						trackSeekBar.setEnabled(false);
						positionTextView.setText("");
						durationTextView.setText("");
					} else {
						positionTextView.setText(Integer.toString(currentPlayerState.getPlaylistPosition()+1));
						durationTextView.setText(Integer.toString(currentPlayerState.getPlaylistItems()));
					}
					
					if (trackSeekBar.getMax() != currentPlayerState.getPlaylistItems()-1) {
						trackSeekBar.setMax(currentPlayerState.getPlaylistItems()-1);
					}
					
					trackSeekBar.setProgress(currentPlayerState.getPlaylistPosition());

				}
			}
		}
	}

	private void resetPlayState() {
		currentPlayerState = new PlayerState();
	}

	/**
	 * Last play-mode value whose icon was applied. Starting at -1 forces the first update to set
	 * an icon.
	 */
	int playbackMode = -1;
	private void updateControls() {

		boolean canPause = currentPlayerState.canPause();
		boolean canPlay = currentPlayerState.canPlay();
		boolean canSeek = canPause | canPlay;

		// Output device selection, remote message (playback mode 3 is remote control)
		if (currentPlayerState.getPlaybackMode() == 3) {
			updateVisibility(outputDeviceSelectSpinner, View.GONE);
			updateVisibility(remoteControlIndicator, View.VISIBLE);
		} else {
			// When Utility.isOuyaDevice returns true, neither the spinner nor the remote indicator
			// is shown.
			if (Utility.isOuyaDevice(getActivity())) {
				updateVisibility(outputDeviceSelectSpinner, View.GONE);
				updateVisibility(remoteControlIndicator, View.GONE);
			} else {
				updateVisibility(outputDeviceSelectSpinner, View.VISIBLE);
				updateVisibility(remoteControlIndicator, View.GONE);
			}
		}

		// With a one-image playlist, play, next and previous are disabled and the play-mode button
		// is hidden.
		if (currentPlayerState.getPlaylistItems() == 1) {
			if (playButton != null) {
				playButton.setEnabled(false);
				nextButton.setEnabled(false);
				previousButton.setEnabled(false);
			}
			
			if (playModeButton != null) {
				updateVisibility(playModeButton, View.GONE);
			}

		} else {
			if (playButton != null) {
				updateVisibility(playButton, View.VISIBLE);
				updateVisibility(nextButton, View.VISIBLE);
				updateVisibility(previousButton, View.VISIBLE);
				
				if (canPause) {
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setEnabled(true);
				} else if (canPlay) {
					playButton.setImageResource(R.drawable.ic_play);
					playButton.setEnabled(true);
				} else {
					playButton.setImageResource(R.drawable.ic_play);
					playButton.setEnabled(false);
				}

				nextButton.setEnabled(canSeek);
				previousButton.setEnabled(canSeek);
				trackSeekBar.setEnabled(canSeek);
			}
			
			if (playModeButton != null) {
				updateVisibility(playModeButton, View.VISIBLE);
				
				// The icon is reset only when the mode changes. Values other than 0, 1 and 2 get
				// the blank icon.
				if (playbackMode != currentPlayerState.getPlaybackMode()) {
					playbackMode = currentPlayerState.getPlaybackMode();
					
					// 0: normal, 1: repeat, 2: shuffle
					switch (playbackMode) {
						case 0: 
							playModeButton.setImageResource(R.drawable.ic_straight); 
							break;
						case 1:
							playModeButton.setImageResource(R.drawable.ic_cycle_regular);
							break;
						case 2:
							playModeButton.setImageResource(R.drawable.ic_shuffle);
							break;
						default: playModeButton.setImageResource(R.drawable.ic_blank);
					}
				}
			}
			
		}

		if (stopButton != null) {
			// Stop stays disabled while the state reports a transition.
			stopButton.setEnabled(!currentPlayerState.isTransitioning());
		}
	}

	@Override
	public boolean showPlayerError(String error) {
		return false;
	}
	
	@Override
	public void autoSeekStateChanged(boolean auto) {
	}

	@Override
	public void onVolumeChanged(int type, boolean mute, int volume, int maxVolume) {
	}

	@Override
	public void onOutputDeviceChanged(String id) {
	}

	/**
	 * The tag is fixed, and inErrorDialog keeps a second dialog from being stacked on the first.
	 */
	public void showError(String message) {
		if (!inErrorDialog) {
			inErrorDialog = true;
			DialogFragment dlg = AlertDialogFragment.newInstance(getActivity(), message);
			dlg.show(getFragmentManager(), "videoAlertDialog");
		}
	}

	public void showError(Throwable ex) {
		String message = Utility.getExceptionMessage(ex);
		showError(message);
	}

	/**
	 * Alert dialog whose OK button finishes the hosting activity, ending the player on any
	 * reported error.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		Activity parentActivity;

		public static AlertDialogFragment newInstance(Activity parentActivity,
				String message) {
			AlertDialogFragment frag = new AlertDialogFragment();

			frag.parentActivity = parentActivity;

			Bundle args = new Bundle();
			args.putInt("title", R.string.app_name);
			args.putString("message", message);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int icon;
			// Honeycomb and later use the app's holo alert icon; older releases use the platform's
			// alert icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				icon = R.drawable.ic_dialog_alert_holo_light;
			} else {
				icon = android.R.drawable.ic_dialog_alert;
			}

			int title = getArguments().getInt("title");
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
					.setIcon(icon)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (getActivity() != null) {
										getActivity().finish();
									}
								}
							}).create();
		}
	}

	public void onErrorDialogClosed() {
		Activity activity = getActivity();
		if (activity != null) {
			inErrorDialog = true;
			activity.finish();
		}
	}

	/**
	 * A Wi-Fi lock is taken only when currentUri has an http or https scheme. A bright-screen wake
	 * lock, held until release and flagged ON_AFTER_RELEASE, is taken in every case. Both are
	 * reference-counted, so each acquire here needs one matching release.
	 */
	private void acquireLocks() {
		if (currentUri != null) {
			String scheme = currentUri.getScheme();
			if (scheme != null && scheme.startsWith("http")) {
				WifiManager mgr = (WifiManager) getContext()
						.getSystemService(Context.WIFI_SERVICE);
				wifiLock = mgr.createWifiLock("ImagePlayerFragment");
				wifiLock.setReferenceCounted(true);
				wifiLock.acquire();
			}
		}

		PowerManager pm = (PowerManager) getContext().getSystemService(
				Context.POWER_SERVICE);
		screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "2player");
		screenLock.setReferenceCounted(true);
		screenLock.acquire();
	}

	/**
	 * Nulling the fields after release makes repeated calls harmless.
	 */
	private void releaseLocks() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}

		if (screenLock != null) {
			screenLock.release();
			screenLock = null;
		}

	}

	boolean isPlaying;

	/**
	 * Acts only on a change of state, so locks are acquired once when playback starts and released
	 * once when it stops.
	 */
	private void setIsPlaying(boolean isPlaying) {
		if (this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying;

			if (this.isPlaying) {
				acquireLocks();
			} else {
				releaseLocks();
			}
		}
	}

	String lastUpdateUri;
	int lastUpdatePosition=-1;
	String lastNodeID;
	
	/**
	 * A null album-art URL is ignored. A new playlist position clears lastUpdateUri, so the image
	 * reloads even when two items share a URL. Example: items 2 and 3 with the same URL still
	 * reload when moving from 2 to 3.
	 */
	@Override
	public void onMetadataChanged(PlayerMetadata metadata) {


		String newURL = metadata.getAlbumArtURL();
		
		if (newURL != null) {
			if (currentPlayerState != null
					&& currentPlayerState.getPlaylistPosition() != lastUpdatePosition) {
					lastUpdatePosition = currentPlayerState.getPlaylistPosition();
					lastUpdateUri = null;
			}
			if (!Utility.compareStrings(lastUpdateUri, newURL)) {
				
				if (firstMetadataRequest) {
					if (metadata.isRemoteControl()) {
						hideControls(false);
					}
					
					firstMetadataRequest = false;
				}
	
				lastUpdateUri = newURL;
				showImage(currentPlayerState.getPlaylistPosition(), newURL);
			}
		}

	}

	@Override
	public void updatePlayerState(PlayerState update) {
		currentPlayerState = update;

		updateControls();
		updatePosition();
		setIsPlaying(update.isPlaying());
	}

	@Override
	public void onMediaItemDeleted(MediaItem item) {
	}

	@Override
	public void onServiceBinderDied() {
	}

	/**
	 * When the bars are shown, Back, B and Info hide them. When hidden, Back or B exits and D-pad
	 * keys show the bars. Media, page and channel keys then page images while the bars stay
	 * hidden. Any key still unhandled shows the bars and focuses the matching button.
	 */
	@Override
	public boolean onPlayerKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;

		if (activity != null) {
			if (controlsShown) {
				if (keyCode == KeyEvent.KEYCODE_BACK 
						|| keyCode == KeyEvent.KEYCODE_BUTTON_B 
						|| keyCode == KeyEvent.KEYCODE_INFO
						) {
					result=true;
					hideControls();
					
				}
			} else {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_BUTTON_B:
						result=true;
						releaseForegroundPlayerServices();
						activity.finish();
						break;
					
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						result=true;
						showControls();
						break;
				}
			}
			
			// Page and channel keys are caught here while the bars are hidden, so the fallback
			// switch below sees them only when the bars are shown.
			if (!result && dataModelFragment != null && !controlsShown) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_PAGE_UP: 
					case KeyEvent.KEYCODE_BUTTON_R1:
					case KeyEvent.KEYCODE_CHANNEL_UP: 
						result=true;
						dataModelFragment.nextTrack();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
					case KeyEvent.KEYCODE_PAGE_DOWN: 
					case KeyEvent.KEYCODE_BUTTON_L1:
					case KeyEvent.KEYCODE_CHANNEL_DOWN: 
						result=true;
						dataModelFragment.previousTrack();
						break;
				}			
			}
			
			if (!result) {
				showControls();
				switch (keyCode) {
				
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						requestTVFocus(nextButton);
						// Returning false leaves the key to the default handling, after focus has
						// been moved to the matching button.
						result=false;
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
						requestTVFocus(previousButton);
						result=false;
						break;
					case KeyEvent.KEYCODE_CHANNEL_UP: 
					case KeyEvent.KEYCODE_PAGE_UP: 
						requestTVFocus(nextButton);
						result = true;
						if (dataModelFragment != null) {
							dataModelFragment.nextTrack();
						}
						break;
					case KeyEvent.KEYCODE_CHANNEL_DOWN: 
					case KeyEvent.KEYCODE_PAGE_DOWN: 
						requestTVFocus(previousButton);
						result = true;
						if (dataModelFragment != null) {
							dataModelFragment.previousTrack();
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY: 
					case KeyEvent.KEYCODE_MEDIA_PAUSE: 
						requestTVFocus(playButton);
						result = false; // on screen button will be clicked
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP: 
						requestTVFocus(stopButton); 
						result = false;
						break;

				}
			} 
		}
		return result;
		
	}

	/**
	 * Focus moves only when Utility.isGoogleTv returns true for the activity; otherwise this does
	 * nothing.
	 */
	private void requestTVFocus(ImageButton view) {
		if (Utility.isGoogleTv(getActivity())) {
			view.requestFocus();
		}
		
	}

	@Override
	public boolean onPlayerKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * True between onCreateView and onDestroyView.
	 */
	boolean viewsCreated;

}
