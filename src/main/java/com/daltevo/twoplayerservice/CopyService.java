/*
 * Runs downloads on a worker thread while the service stays in the foreground with a progress
 * notification. startSync and startCopy send Intents, and onStartCommand tags each one with its
 * start id before handing it to the current CopyTask, or to a new one if that task has stopped
 * taking work. The task binds TwoPlayerService, collects the media servers reported to its
 * subscription, and runs sync or copy for each Intent. It posts progress, results and batch
 * completion back to the main thread through the service's handler. Counters and the log are per
 * job and are reset by begin, while the device map is guarded by its own monitor.
 */
package com.daltevo.twoplayerservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.SyncDatabase;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.UpnpMediaProvider;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayer2.StorageHelper;
import com.daltevo.twoplayer2.SyncList;
import com.daltevo.twoplayer2.SyncListEntry;
import com.daltevo.twoplayer2.SyncLogFilesActivity;
import com.daltevo.twoplayer2.TwoPlayerPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads media from UPnP servers into the download location: the folders chosen in the sync
 * settings (startSync), or the items and folders the browser asks for (ACTION_COPY). A CopyTask
 * thread finds the servers through TwoPlayerService, does the work and posts progress and results
 * back to the main thread.
 */
public class CopyService extends Service {

	/**
	 * Download request (what startCopy sends): this action with an ArrayList of CopyItem in
	 * EXTRA_COPY_ITEMS (Intent.putParcelableArrayListExtra). A container's items are downloaded,
	 * its subfolders included.
	 */
	public static final String ACTION_COPY = "com.daltevo.twoplayerservice.action.COPY";
	public static final String EXTRA_COPY_ITEMS = "com.daltevo.twoplayerservice.extra.COPY_ITEMS";
	/**
	 * Sent only by startSync; run treats every action other than this one as a copy request.
	 */
	private static final String ACTION_SYNC = "com.daltevo.twoplayerservice.action.SYNC";
	private static final String EXTRA_ONLY_WHEN_PLUGGED_IN = "com.daltevo.twoplayerservice.extra.ONLY_WHEN_PLUGGED_IN";
	/**
	 * Put on the request Intent itself so the start id travels with the work and onTaskComplete
	 * can stop the service for exactly that request.
	 */
	private static final String EXTRA_START_ID = "com.daltevo.twoplayerservice.extra.START_ID";
	private static final String CHANNEL_ID = "copy";
	/**
	 * The two ids differ so that stopForeground(true), which removes the progress notification,
	 * leaves the completion notification in place.
	 */
	private static final int PROGRESS_NOTIFICATION_ID = 73;
	private static final int COMPLETION_NOTIFICATION_ID = 74;
	/**
	 * Measured once, from the start of the task's run, so within one task it covers all jobs;
	 * after it has passed, findDevice returns null at once for a device not yet reported.
	 */
	private static final long DEVICE_SEARCH_MS = 15000;

	/**
	 * Created on the main thread where the service is built, so every Runnable the task posts here
	 * runs on the main thread.
	 */
	final Handler handler = new Handler();
	private CopyTask copyTask;

	public static void startSync(Context context, boolean onlyWhenPluggedIn) {
		Intent intent = new Intent(context, CopyService.class).setAction(ACTION_SYNC);
		context.startService(intent.putExtra(EXTRA_ONLY_WHEN_PLUGGED_IN, onlyWhenPluggedIn));
	}

	public static void startCopy(Context context, ArrayList<CopyItem> items) {
		context.startService(new Intent(context, CopyService.class).setAction(ACTION_COPY).putParcelableArrayListExtra(EXTRA_COPY_ITEMS, items));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			intent.putExtra(EXTRA_START_ID, startId);
			// add returns false once the task has taken an empty batch and finished; a fresh task
			// is then started, while the old thread may still be unbinding in its finally block.
			if (copyTask == null || !copyTask.add(intent)) {
				copyTask = new CopyTask(this);
				copyTask.add(intent);
				copyTask.start();
			}
		}
		// If the process is killed, Android does not restart the service, so interrupted downloads
		// are not resumed.
		return START_NOT_STICKY;
	}

	void onTaskComplete(Intent completed) {
		// stopSelf(int) stops the service only when this id is the most recent start id, so a
		// request that arrived later keeps it running.
		stopSelf(completed.getIntExtra(EXTRA_START_ID, 0));
	}

	private Notification.Builder newNotification() {
		// Notification channels exist only from API 26; creating an existing channel again keeps
		// it, so doing this for every notification is harmless.
		if (Build.VERSION.SDK_INT < 26)
			return new Notification.Builder(this);
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.copy_service_display_name), NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		return new Notification.Builder(this, CHANNEL_ID);
	}

	void onProgressUpdate(boolean isSync, int nCopied, int nFailed, int nTotal, int progress, int progressMax, String message) {
		// A progressMax of 0 makes the bar indeterminate; calling startForeground on each update
		// both keeps the service in the foreground and replaces the notification.
		Notification.Builder builder = newNotification().setSmallIcon(R.drawable.ics_download).setOngoing(true)
				.setContentTitle(getString(R.string.copy_service_display_name)).setContentText(message)
				.setProgress(progressMax, progress, progressMax == 0);
		// While searching nTotal is still 0, so no count is shown; with 3 copied, 1 failed and 10
		// in total, the string gets 4 and 10.
		if (nTotal > 0)
			builder.setSubText(getString(R.string.download_progress_summary_message, nCopied + nFailed, nTotal));
		startForeground(PROGRESS_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Status 0 is success. A non-null logResult is also kept as a sync log entry, which the
	 * notification opens.
	 */
	void showCompletionNotification(int status, String message, String finalMessage, String logResult) {
		if (logResult != null) {
			// A failure to store the log is only logged, and the notification is still shown.
			try {
				new SyncLogFiles(this).addLogFile(message, finalMessage, logResult);
			} catch (IOException e) {
				Log.error(e);
			}
		}
		stopForeground(true);
		PendingIntent logs = PendingIntent.getActivity(this, 0, new Intent(this, SyncLogFilesActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// end passes 0 for success and 1 for failure, so any non-zero status shows the system
		// error icon.
		Notification notification = newNotification().setSmallIcon(status == 0 ? R.drawable.ics_download : android.R.drawable.stat_notify_error)
				.setContentTitle(message).setContentText(finalMessage).setContentIntent(logs).setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(COMPLETION_NOTIFICATION_ID, notification);
	}

	/**
	 * Works through the Intents handed to it, one batch at a time, and ends when none is left.
	 */
	static class CopyTask extends Thread {
		final CopyService privateCopyService;
		/**
		 * Guarded by the task's own monitor, shared by add on the main thread and takePending on
		 * this thread.
		 */
		private final ArrayList<Intent> pending = new ArrayList<Intent>();
		/**
		 * Set by takePending when it finds nothing queued; from then on add refuses new Intents.
		 */
		private boolean finished;
		/**
		 * Keyed by device id; written by the subscription callback on binder threads and read by
		 * findDevice, all under this map's monitor.
		 */
		private final HashMap<String, ClientDeviceInfo> devices = new HashMap<String, ClientDeviceInfo>();
		private long deviceSearchEnd;
		private IUpnpService upnpService;
		/**
		 * Stays 0 until a subscription succeeds, which run checks before unsubscribing.
		 */
		private int subscriptionHandle;
		private final MimeTypeList mimeTypes = new MimeTypeList();
		private StorageHelper storageHelper;
		private boolean isSync;
		/**
		 * Per-job counters, reset by begin and copied into each progress and summary message.
		 */
		private int nCopied, nFailed, nSkipped, nDeleted, nTotal;
		private StringBuilder log;
		/**
		 * Time of the last posted progress message, used by download to post at most about once a
		 * second.
		 */
		private long lastProgress;

		/**
		 * notifyAll wakes a findDevice call waiting for this device before its deadline.
		 */
		private final IUpnpDeviceSubscriptionCallback callback = new IUpnpDeviceSubscriptionCallback.Stub() {
			public void onDeviceAdded(ClientDeviceInfo deviceInfo) {
				synchronized (devices) {
					devices.put(deviceInfo.getDeviceID(), deviceInfo);
					devices.notifyAll();
				}
			}

			public void onDeviceRemoved(String deviceID) {
				synchronized (devices) {
					devices.remove(deviceID);
				}
			}
		};

		private final ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Runs on the main thread; nothing waits for it, because findDevice instead waits
				// for devices to be reported.
				upnpService = IUpnpService.Stub.asInterface(binder);
				try {
					// Only devices that offer a ContentDirectory service are reported to the
					// callback.
					subscriptionHandle = upnpService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", callback);
				} catch (RemoteException e) {
					Log.error("Failed to connect to UPNP browser service.", e);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
				upnpService = null;
			}
		};

		CopyTask(CopyService service) {
			super("CopyTask");
			privateCopyService = service;
			mimeTypes.addAllTypes();
			mimeTypes.addVorbisTypes();
		}

		/**
		 * Synchronized with takePending, so an Intent is either taken by a later batch or refused,
		 * never lost.
		 */
		synchronized boolean add(Intent intent) {
			if (finished)
				return false;
			pending.add(intent);
			return true;
		}

		/**
		 * Copies and clears the queue in one step; an empty result marks the task finished at the
		 * same moment.
		 */
		private synchronized ArrayList<Intent> takePending() {
			ArrayList<Intent> batch = new ArrayList<Intent>(pending);
			pending.clear();
			finished = batch.isEmpty();
			return batch;
		}

		@Override
		public void run() {
			CopyService s = privateCopyService;
			// The device search window starts before the bind, so waiting for the connection
			// counts against it.
			deviceSearchEnd = SystemClock.uptimeMillis() + DEVICE_SEARCH_MS;
			// BIND_AUTO_CREATE starts TwoPlayerService if it is not running.
			s.bindService(new Intent(s, TwoPlayerService.class), connection, BIND_AUTO_CREATE);
			try {
				// Intents added while a batch runs are taken by the next pass, and the loop ends
				// only when a pass finds none.
				for (ArrayList<Intent> batch = takePending(); !batch.isEmpty(); batch = takePending()) {
					for (Intent intent : batch) {
						// Each job gets a fresh StorageHelper, which checkCanCopy and copyItem use
						// for drives and folders.
						storageHelper = new StorageHelper(s);
						if (ACTION_SYNC.equals(intent.getAction()))
							sync(intent.getBooleanExtra(EXTRA_ONLY_WHEN_PLUGGED_IN, false));
						else
							copy(intent.<CopyItem>getParcelableArrayListExtra(EXTRA_COPY_ITEMS));
					}
					// Completion is posted once per batch, after every Intent in it has been
					// handled.
					s.handler.post(new CopyTaskCompletionListRunnable(this, batch));
				}
			} finally {
				try {
					// A RemoteException here is ignored, and unbindService below runs in every
					// case.
					if (upnpService != null && subscriptionHandle != 0)
						upnpService.unsubscribeFromUpnpNotification(subscriptionHandle);
				} catch (RemoteException e) {
				}
				s.unbindService(connection);
			}
		}

		private void begin(boolean sync) {
			isSync = sync;
			// Counters start from zero for each job, even when several jobs share one task.
			nCopied = nFailed = nSkipped = nDeleted = nTotal = 0;
			log = new StringBuilder();
			progress(privateCopyService.getString(R.string.searching_for_copy_source_device_status_message), 0, 0);
		}

		private void log(String line) {
			log.append(line).append('\n');
		}

		private void progress(String message, int progress, int progressMax) {
			lastProgress = SystemClock.uptimeMillis();
			// Counters are passed by value, so the main thread shows a snapshot taken on this
			// thread.
			privateCopyService.handler.post(new CopyTaskProgressRunnable(this, isSync, nCopied, nFailed, nTotal, progress, progressMax, message));
		}

		/** Posts the result; error is null on success. */
		private void end(String error, int titleOk, int titleFailed, String summary) {
			CopyService s = privateCopyService;
			if (error != null)
				log(error);
			// The summary becomes the last line of the stored log in both outcomes.
			String logResult = log.append(summary).toString();
			if (error == null)
				s.handler.post(new CopyTaskSummaryNotificationRunnable(this, 0, s.getString(titleOk), summary, logResult));
			else
				s.handler.post(new CopyTaskFinalMessageNotificationRunnable(this, 1, s.getString(titleFailed), error, logResult));
		}

		/**
		 * Returns null once the deadline has passed; e.g. asked 4000 ms after start, it waits up
		 * to 11000 ms and re-checks the map each time it is woken.
		 */
		private ClientDeviceInfo findDevice(String deviceID) throws InterruptedException {
			synchronized (devices) {
				for (;;) {
					ClientDeviceInfo device = devices.get(deviceID);
					long wait = deviceSearchEnd - SystemClock.uptimeMillis();
					if (device != null || wait <= 0)
						return device;
					devices.wait(wait);
				}
			}
		}

		/** Throws when the next download must not start: unplugged, or too little space left. */
		private void checkCanCopy(boolean onlyWhenPluggedIn) throws Exception {
			CopyService s = privateCopyService;
			if (onlyWhenPluggedIn) {
				// Registering a null receiver for this sticky broadcast returns the latest battery
				// Intent without registering anything.
				Intent battery = s.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				// A missing Intent counts as unplugged; a device reporting no battery
				// (EXTRA_PRESENT false) passes, otherwise EXTRA_PLUGGED 0 means running on
				// battery.
				if (battery == null || (battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0))
					throw new Exception(s.getString(R.string.device_not_plugged_in_error));
			}
			StorageHelper.DriveEntry drive = storageHelper.getPreferredDriveEntry();
			if (drive == null)
				throw new Exception(s.getString(R.string.no_storage_available_error));
			// Checked before each download, so a sync stops part way when space falls below the
			// preference minimum.
			if (new File(drive.getPath()).getUsableSpace() < TwoPlayerPreferences.getMinimumDriveSpace(s))
				throw new Exception(s.getString(R.string.not_enough_free_drive_space_error));
		}

		private void sync(boolean onlyWhenPluggedIn) {
			CopyService s = privateCopyService;
			begin(true);
			log(s.getString(R.string.sync_started_log_message_1full_date_and_time, DateFormat.getDateTimeInstance().format(new Date())));
			String error = null;
			SyncDatabase db = null;
			try {
				// Checked before anything is read, so an unplugged device or full drive ends the
				// sync with no changes.
				checkCanCopy(onlyWhenPluggedIn);
				SyncList syncList = SyncList.load(s);
				db = new SyncDatabase(s, true);
				// Records are looked up with keys built as deviceID#nodeID in syncDevice, so
				// getNodeKey must give that same form.
				HashMap<String, SyncDatabase.SyncRecord> records = new HashMap<String, SyncDatabase.SyncRecord>();
				for (SyncDatabase.SyncRecord record : db.getSyncRecords())
					records.put(record.getNodeKey(), record);
				for (SyncListEntry entry : syncList.getRootNodes()) {
					ClientDeviceInfo device = findDevice(entry.getDeviceID());
					// A missing device is logged and skipped, and its records are kept because
					// syncDevice never runs for it.
					if (device == null)
						log(s.getString(R.string.skipping_device_sync_log_warning, entry.getText()));
					else
						syncDevice(db, records, device, entry, onlyWhenPluggedIn);
				}
			} catch (Exception e) {
				// Any exception, including one from checkCanCopy inside syncDevice, ends the whole
				// sync; files already downloaded keep their records.
				error = Utility.getExceptionMessage(e);
			} finally {
				if (db != null)
					db.close();
			}
			end(error, R.string.sync_complete_status_message, R.string.sync_failed_status_message,
					s.getString(R.string.sync_summary_status_message, nCopied, nFailed, nSkipped, nDeleted));
		}

		/**
		 * Downloads what the entry selects from the device, skipping what an earlier sync put in
		 * place, and then deletes the files of earlier syncs that are no longer selected.
		 */
		private void syncDevice(SyncDatabase db, HashMap<String, SyncDatabase.SyncRecord> records, ClientDeviceInfo device, SyncListEntry entry, boolean onlyWhenPluggedIn) throws Exception {
			CopyService s = privateCopyService;
			String deviceID = entry.getDeviceID();
			UpnpMediaProvider provider = new UpnpMediaProvider(s, device);
			progress(s.getString(R.string.searching_for_new_content_sync_status_message), 0, 0);
			ArrayList<MediaItem> items = new ArrayList<MediaItem>();
			// An entry selecting nothing collects no items, so every earlier record for that
			// device becomes stale and its file is deleted.
			if (entry.getSelectionState() != SyncListEntry.SELECTION_STATE_NONE)
				collect(provider, deviceID, entry.getNodeID(), entry.getSelectionState() == SyncListEntry.SELECTION_STATE_ALL ? null : entry, items);
			// The total includes items skipped as already present.
			nTotal += items.size();
			HashSet<String> wanted = new HashSet<String>();
			for (MediaItem item : items) {
				String key = deviceID + "#" + item.getNodeID();
				wanted.add(key);
				SyncDatabase.SyncRecord record = records.get(key);
				// A record whose file has vanished is downloaded again, and its record is
				// replaced.
				if (record != null && new File(record.getFileName()).exists()) {
					nSkipped++;
					continue;
				}
				checkCanCopy(onlyWhenPluggedIn);
				File file = copyItem(provider, item.getNodeID());
				// A failed download leaves any old record as it was.
				if (file != null) {
					if (record != null)
						db.deleteSyncRecord(record);
					db.addSyncRecord(deviceID, item.getNodeID(), file.getPath());
				}
			}
			ArrayList<SyncDatabase.SyncRecord> stale = new ArrayList<SyncDatabase.SyncRecord>();
			// Uses the snapshot taken before this sync; records added during it are for wanted
			// items anyway.
			for (SyncDatabase.SyncRecord record : records.values()) {
				if (record.getDeviceID().equals(deviceID) && !wanted.contains(record.getNodeKey())) {
					new File(record.getFileName()).delete();
					log(s.getString(R.string.sync_files_deleted_report_message, record.getFileName()));
					stale.add(record);
				}
			}
			db.deleteSyncRecords(stale);
			nDeleted += stale.size();
		}

		/**
		 * Adds the audio, video and image items below nodeID that entry selects; a null entry
		 * selects everything.
		 */
		private void collect(UpnpMediaProvider provider, String deviceID, String nodeID, SyncListEntry entry, ArrayList<MediaItem> out) throws Exception {
			for (MediaItem child : provider.getMediaItemList(privateCopyService, deviceID, nodeID)) {
				SyncListEntry childEntry = entry == null ? null : entry.getChild(deviceID, child.getNodeID());
				// With a partial entry, a child that has no entry of its own is taken only when
				// the entry includes new items, otherwise it is skipped.
				int state = entry == null ? SyncListEntry.SELECTION_STATE_ALL : childEntry != null ? childEntry.getSelectionState()
						: entry.isNewItemsIncluded() ? SyncListEntry.SELECTION_STATE_ALL : SyncListEntry.SELECTION_STATE_NONE;
				int type = child.getItemType();
				if (state == SyncListEntry.SELECTION_STATE_NONE)
					continue;
				if (child.isContainer())
					collect(provider, deviceID, child.getNodeID(), state == SyncListEntry.SELECTION_STATE_ALL ? null : childEntry, out);
				else if (state == SyncListEntry.SELECTION_STATE_ALL && (type == MediaItem.AUDIO_ITEM_TYPE || type == MediaItem.VIDEO_ITEM_TYPE || type == MediaItem.IMAGE_ITEM_TYPE))
					out.add(child);
			}
		}

		private void copy(ArrayList<CopyItem> copyItems) {
			CopyService s = privateCopyService;
			begin(false);
			String error = null;
			try {
				for (CopyItem copyItem : copyItems) {
					ClientDeviceInfo device = findDevice(copyItem.getDeviceID());
					// A missing device counts as one failure, and the remaining requested items
					// are still handled.
					if (device == null) {
						nFailed++;
						log(s.getString(R.string.device_not_found_error));
						continue;
					}
					UpnpMediaProvider provider = new UpnpMediaProvider(s, device);
					ArrayList<MediaItem> items = new ArrayList<MediaItem>();
					try {
						// collect fails on a node that is not a container; an error after some
						// items were found still ends the job.
						collect(provider, copyItem.getDeviceID(), copyItem.getNodeID(), null, items);
					} catch (Exception e) {
						if (!items.isEmpty())
							throw e;
						// Not a container: the node is the item itself.
					}
					if (items.isEmpty())
						items.add(new MediaItem(copyItem.getDeviceID(), "", "", copyItem.getNodeID(), "object.item"));
					nTotal += items.size();
					for (MediaItem item : items) {
						// Passing false skips the battery check, so only storage and free space
						// can stop a copy.
						checkCanCopy(false);
						copyItem(provider, item.getNodeID());
					}
				}
			} catch (Exception e) {
				error = Utility.getExceptionMessage(e);
			}
			end(error, R.string.download_complete_status_message, R.string.download_failed_status_message,
					s.getString(R.string.download_summary_status_message, nCopied, nFailed, nSkipped));
		}

		/**
		 * Downloads one item into the music, video or picture folder (audio in a folder per album).
		 * Returns the file, also when it was there already; null when the download failed.
		 */
		private File copyItem(UpnpMediaProvider provider, String nodeID) {
			CopyService s = privateCopyService;
			// Starts as the node id so a failure before the title is read still names something in
			// the log.
			String name = nodeID;
			try {
				TrackMetadata metadata = provider.getTrackMetadata(s, null, nodeID);
				name = metadata.getTitle();
				MediaResource resource = metadata.getNativeResource();
				int type = MediaItem.getMediaItemTypeFromContentType(metadata.getUpnpClass());
				File dir;
				if (resource == null)
					throw new Exception(s.getString(R.string.unsupported_download_media_type_error));
				else if (type == MediaItem.AUDIO_ITEM_TYPE)
					dir = Utility.isNullOrEmpty(metadata.getAlbum()) ? storageHelper.getMusicStorageDirectory()
							: new File(storageHelper.getMusicStorageDirectory(), Utility.makeSafeFileName(metadata.getAlbum()));
				else if (type == MediaItem.VIDEO_ITEM_TYPE)
					dir = storageHelper.getVideoStorageDirectory();
				else if (type == MediaItem.IMAGE_ITEM_TYPE)
					dir = storageHelper.getImageStorageDirectory();
				else
					throw new Exception(s.getString(R.string.unsupported_download_media_type_error));
				String extension = MimeTypeMap.getFileExtensionFromUrl(resource.getUrl());
				// A URL ending in song.mp3 gives ".mp3"; with no extension in the URL the MIME
				// type's default is used, and if that is null the file gets no extension.
				extension = extension.length() > 0 ? "." + extension : mimeTypes.getDefaultExtension(resource.getMimeType());
				File file = new File(dir, Utility.makeSafeFileName(name) + (extension == null ? "" : extension));
				// An existing file counts as skipped and is returned, so a sync records it like a
				// download.
				if (file.exists()) {
					nSkipped++;
					return file;
				}
				download(resource.getUrl(), file, s.getString(R.string.downloading_file_status_message, name));
				nCopied++;
				log(file.getPath());
				return file;
			} catch (Exception e) {
				nFailed++;
				log(s.getString(R.string.download_failed_1mediaitemname, name) + " " + Utility.getExceptionMessage(e));
				return null;
			}
		}

		private void download(String url, File file, String message) throws Exception {
			file.getParentFile().mkdirs();
			// Data goes to a .part file and is renamed only when complete, so the exists checks
			// never mistake a partial download for a finished one.
			File part = new File(file.getPath() + ".part");
			HttpResponse response = TwoPlayerHttpClient.create().execute(new HttpGet(url));
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status of 300 or above ends the download with the status and reason in the
			// message.
			if (statusCode >= 300)
				throw new IOException("HTTP " + statusCode + " " + response.getStatusLine().getReasonPhrase());
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			// An unknown length (negative) gives an indeterminate bar, and no percentages are
			// posted below.
			progress(message, 0, length > 0 ? 100 : 0);
			InputStream in = entity.getContent();
			OutputStream out = null;
			try {
				out = new FileOutputStream(part);
				byte[] buffer = new byte[65536];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// E.g. 2,500,000 of 10,000,000 bytes gives 25; progress is posted only if more
					// than 1000 ms passed since the last message.
					if (length > 0 && SystemClock.uptimeMillis() - lastProgress > 1000)
						progress(message, (int) (done * 100 / length), 100);
				}
				// Closed before renaming so all written data is in the file.
				out.close();
				if (!part.renameTo(file))
					throw new IOException(privateCopyService.getString(R.string.cant_write_to_dowload_file_error));
			} finally {
				Utility.safeClose(in);
				Utility.safeClose(out);
				// After a successful rename the .part file no longer exists; after any failure
				// this removes the partial data.
				part.delete();
			}
		}
	}
}
