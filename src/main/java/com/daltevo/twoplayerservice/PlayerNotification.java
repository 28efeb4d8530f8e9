/*
 * Builds the foreground player notification and the home-screen widgets from the latest track and
 * playback state. onStateChanged and onMetadataChanged both funnel into setStatus, which remembers
 * its last inputs and skips rebuilding when nothing has changed. Artwork is fetched asynchronously
 * through ThumbnailCache; the callback stores the bitmap and replays setStatus with the remembered
 * inputs. Each rebuild re-posts the notification through startForeground, with buttons that send
 * media key events back to LocalPlayerService. clearMessage removes the notification and blanks
 * the widgets, and release also cancels any pending artwork request.
 */
package com.daltevo.twoplayerservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.ThumbnailCache;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayer2.PlayerActivity;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayer2.TwoPlayerAppWidgetProvider;

import java.io.IOException;

/**
 * Handle PlayerService notifications.
 */
public class PlayerNotification {
    int mState = 2;
    private LocalPlayerService service;
    private NotificationManager notificationManager;
    private int id;
    /**
     * Passed to startForeground, so each rebuild replaces the same notification.
     */
    static final int ID_PLAYER_NOTIFICATION = 32;
    private Notification notification;
    ThumbnailCache thumbnailCache;
    ThumbnailCache.RequestCompleteCallback asyncBitmapRequest;
    /**
     * The latest thumbnail from the cache, or null until one arrives. When it is null, the layout
     * shows the placeholder icon.
     */
    Bitmap currentBitmap;
    Bitmap mostRecentBitmap;
    Bitmap bitmapToDispose;
    /**
     * The icon URL last requested. It is used to detect that artwork must change and to discard
     * callbacks for older URLs.
     */
    String currentBitmapUrl;
    /**
     * The mostRecent fields hold the arguments of the last rebuild. They serve both for the skip
     * check and for replaying setStatus from the thumbnail callback and onMetadataChanged.
     */
    TrackMetadata mostRecentTrackMetadata;
    private boolean mostRecentCanNext;
    private boolean mostRecentCanPrevious;
    private boolean mostRecentCanStop;
    private boolean mostRecentCanPause;
    private boolean mostRecentCanPlay;
    private int mostRecentState;
    /**
     * Forces one rebuild even when the same TrackMetadata object is passed again.
     */
    private boolean metadataChanged;
    /**
     * Null until the first onMetadataChanged call, and setStatus does nothing while it is null.
     */
    TrackMetadata mMetadata;

    /**
     * If ThumbnailCache cannot be opened, thumbnailCache stays null. No artwork is then requested,
     * and the placeholder icon is always shown.
     */
    public PlayerNotification(LocalPlayerService service, int id) {
        this.service = service;

        try {
            thumbnailCache = ThumbnailCache.getInstance(this.service);
        }
        catch (IOException ex) {
        }

        this.id = id;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Context getContext() {
        return service;
    }

    /**
     * With no track it returns at once.
     */
    private void setStatus(TrackMetadata track, int state, boolean canNext, boolean canPrevious, boolean canStop) {
        if (track == null)
            return;


        // States 12 and 9 remove the notification. Only mostRecentState is recorded, so the next
        // call with any other state fails the skip check and rebuilds.
        if (state == 12 || state == 9) {
            mostRecentState = state;
            clearMessage();

            return;
        }


        // Pause is offered only in state 7, and play only in states 8, 11 and 15.
        boolean canPause = state == 7;
        boolean canPlay = state == 8 || state == 11 || state == 15;

        // The track is compared by reference, so an equal but new TrackMetadata object still
        // forces a rebuild.
        if (mostRecentCanNext == canNext
                && mostRecentCanPrevious == canPrevious
                && mostRecentCanStop == canStop
                && mostRecentBitmap == currentBitmap
                && mostRecentTrackMetadata == track
                && mostRecentCanPause == canPause
                && mostRecentCanPlay == canPlay
                && mostRecentState == state
                && metadataChanged == false)
            return;

        // Recorded before building, so that the thumbnail callback can replay exactly these
        // inputs.
        mostRecentCanPlay = canPlay;
        mostRecentCanPause = canPause;
        mostRecentTrackMetadata = track;
        metadataChanged = false;

        mostRecentBitmap = currentBitmap;
        mostRecentCanNext = canNext;
        mostRecentCanPrevious = canPrevious;
        mostRecentCanStop  = canStop;
        mostRecentState = state;

        // transient states keep the notification even when no button applies
        boolean canShowNotification = false;
        // States 1, 2, 4, 5, 10 and 14 show the notification even with no buttons. State 15 clears
        // it even though it enabled play above; because its inputs are already recorded, an
        // identical repeat call returns at the skip check.
        switch (state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 10:
            case 14:
                canShowNotification = true;
                break;
            case 15:
                clearMessage();
                return;
        }

        // A state outside the switch with every button disabled removes the notification instead
        // of showing an empty one.
        if (!canNext && !canPlay && !canPause && !canStop && !canShowNotification) {
            clearMessage();
            return;
        }

        // asynchronously request the thumbnail;
        if (!Utility.compareStrings(currentBitmapUrl, track.getIconURL())) {
            currentBitmapUrl = track.getIconURL();
            final String requestedBitmapUrl = currentBitmapUrl;
            if (currentBitmapUrl != null && thumbnailCache != null) {
                // Cancels the pending request for the previous URL before starting a new one.
                if (asyncBitmapRequest != null)
                    thumbnailCache.cancelRequest(asyncBitmapRequest);

                asyncBitmapRequest = new ThumbnailCache.RequestCompleteCallback() {
                    @Override
                    public void onRequestComplete(Bitmap bitmap) {
                        // A result for a URL that is no longer current is ignored. Otherwise the
                        // new bitmap differs from mostRecentBitmap, so the replayed setStatus
                        // passes the skip check and rebuilds with the artwork.
                        if (requestedBitmapUrl.equals(currentBitmapUrl)) {
                            bitmapToDispose = currentBitmap;
                            currentBitmap = bitmap;

                            // trigger another update
                            setStatus(mostRecentTrackMetadata, mostRecentState, mostRecentCanNext, mostRecentCanPrevious, mostRecentCanStop);
                        }
                    }
                };

                // The thumbnail is requested at 96 by 96 pixels.
                thumbnailCache.requestBitmap(track.getIconURL(), 96, 96, asyncBitmapRequest);
            }

        }

        notification = new Notification(R.drawable.ics_player,
                null, 0);


        RemoteViews contentView = new RemoteViews(getContext()
                .getPackageName(), R.layout.player_notification);

        if (currentBitmap != null) {
            contentView.setImageViewBitmap(R.id.imageView
                    , currentBitmap);
        }
        else {
            contentView.setImageViewResource(R.id.imageView
                    , R.drawable.icn_player);
        }

        String title = track.getTitle();
        // The subtitle line shows the album.
        String subtitle = track.getAlbum();


        // The widgets receive the same values as the notification on every rebuild, including the
        // previous-track flag.
        TwoPlayerAppWidgetProvider.updateWidgets(getContext(), currentBitmap, title, subtitle, canStop, canPause, canPlay, canNext, canPrevious);

        contentView.setTextViewText(R.id.titleView, title);
        contentView.setTextViewText(R.id.subtitleView, subtitle);
        contentView.setViewVisibility(R.id.stopButton, canStop ? View.VISIBLE : View.GONE);
        contentView.setViewVisibility(R.id.playButton, canPlay ? View.VISIBLE : View.GONE);
        contentView.setViewVisibility(R.id.pauseButton, canPause ? View.VISIBLE : View.GONE);
        contentView.setViewVisibility(R.id.nextButton, canNext ? View.VISIBLE : View.GONE);

        // Each button sends an ACTION_DOWN media key to LocalPlayerService. The request codes 802,
        // 803, 806 and 805 keep the PendingIntents distinct, because the intents differ only in
        // their extras, which PendingIntent matching ignores. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing one.
        Intent playIntent = new Intent(getContext(), LocalPlayerService.class);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_MEDIA_PLAY);
        playIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 802, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView.setOnClickPendingIntent(R.id.playButton, pendingIntent);

        Intent pauseIntent = new Intent(getContext(), LocalPlayerService.class);
        KeyEvent keyEvent1 = new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_MEDIA_PAUSE);
        pauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent1);
        pendingIntent = PendingIntent.getService(getContext(), 803, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView.setOnClickPendingIntent(R.id.pauseButton, pendingIntent);


        Intent stopIntent = new Intent(getContext(), LocalPlayerService.class);
        KeyEvent keyEvent3 = new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_MEDIA_STOP);
        stopIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent3);
        pendingIntent = PendingIntent.getService(getContext(), 806, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView.setOnClickPendingIntent(R.id.stopButton, pendingIntent);

        Intent nextIntent = new Intent(getContext(), LocalPlayerService.class);
        KeyEvent keyEvent2 = new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_MEDIA_NEXT);
        nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent2);
        pendingIntent = PendingIntent.getService(getContext(), 805, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView.setOnClickPendingIntent(R.id.nextButton, pendingIntent);

        notification.contentView = contentView;



        // Tapping the notification opens PlayerActivity with its parent stack built under it.
        Intent notificationIntent = new Intent(getContext(), PlayerActivity.class);

        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.from(getContext());

        stackBuilder.addParentStack(PlayerActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );


        notification.contentIntent = resultPendingIntent;

        notification.flags |= Notification.FLAG_NO_CLEAR; // Do not clear the notification

        android.app.Service context = (android.app.Service) getContext();
        Log.debug("startForeground");
        // Calling startForeground again with the same id updates the posted notification in place.
        context.startForeground(ID_PLAYER_NOTIFICATION, notification);


        if (bitmapToDispose != null) {
            bitmapToDispose = null;
        }

    }

    /**
     * The widgets are blanked on every call. stopForeground runs only if this object has posted a
     * notification, and notification is then reset to null to record that none is shown.
     */
    private void clearMessage() {
        TwoPlayerAppWidgetProvider.updateWidgets(getContext(), null, "", "", false, false, false, false, false);

        if (notification != null) {
            Log.debug("stopForeground");
            ((Service)getContext()).stopForeground(true);
            notification = null;
        }
    }

    /**
     * Resetting the URL makes the next setStatus request artwork again.
     */
    void release() {
        if (asyncBitmapRequest != null) {
            thumbnailCache.cancelRequest(asyncBitmapRequest);
            asyncBitmapRequest = null;
            currentBitmapUrl = null;
        }

        clearMessage();
    }

    /**
     * Uses the latest metadata. Until onMetadataChanged has been called, nothing is shown.
     */
    public void onStateChanged(int state, boolean canNext, boolean canPrevious, boolean canStop) {
        setStatus(mMetadata, state, canNext, canPrevious, canStop);
    }

    /**
     * Replays the last state and button flags with the new track. The flag forces a rebuild even
     * when the metadata object is the same.
     */
    public void onMetadataChanged(TrackMetadata metadata) {
        metadataChanged = true;
        mMetadata = metadata;
        setStatus(mMetadata, mostRecentState, mostRecentCanNext, mostRecentCanPrevious, mostRecentCanStop);
    }
}
