/*
 * Draws the music player's home-screen and lock-screen widgets from one shared player snapshot.
 * updateWidgets(...) stores a new PlayerState in a static field and redraws every widget instance.
 * onUpdate and onAppWidgetOptionsChanged redraw from that stored snapshot. updateAppWidget picks
 * the layout by host category and reuses a cached scaled album image while the source bitmap is
 * unchanged. It also points each control at a PendingIntent that sends a media key code to
 * LocalPlayerService, and hides optional controls by the reported minimum width. Until
 * updateWidgets has run, the snapshot is null and the controls are drawn disabled.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.daltevo.twoplayerservice.LocalPlayerService;

import java.util.List;

/**
 * The Main Screen Widget.
 */
public class TwoPlayerAppWidgetProvider extends AppWidgetProvider {
    // Last album art shown and its scaled copy, for the home screen and keyguard layouts
    static Bitmap lastBitmap, scaledBitmap, lastKeyguardBitmap, scaledKeyguardBitmap;
    static final int WIDGET_BITMAP_SIZE = 32;


    /**
     * Class defined to help maintain current state of the player
     */

    private static class PlayerState
    {
        /**
         * Source album art; null makes updateAppWidget fall back to a blank placeholder drawable.
         */
        private Bitmap currentBitmap;
        private String title;
        private String subtitle;
        private boolean canPause, canPlay, canStop, canNext, canPrevious;

        /**
         * Parameter order is canPause, canPlay, canStop, while updateWidgets takes canStop first,
         * so callers must match flags by name rather than position.
         */
        public PlayerState(Bitmap currentBitmap, String title, String subtitle, boolean canPause, boolean canPlay, boolean canStop, boolean canNext, boolean canPrevious)
        {
            this.currentBitmap=currentBitmap;
            this.title=title;
            this.subtitle=subtitle;
            this.canPause=canPause;
            this.canPlay=canPlay;
            this.canStop=canStop;
            this.canNext=canNext;
            this.canPrevious=canPrevious;
        }
        public Bitmap getCurrentBitmap()
        {
            return currentBitmap;
        }
        public String getTitle()
        {
            return title;
        }
        public String getSubtitle()
        {
            return subtitle;
        }
        public boolean canPause()
        {
            return canPause;
        }
        public boolean canPlay()
        {
            return canPlay;
        }
        public boolean canStop()
        {
            return canStop;
        }
        public boolean canNext()
        {
            return canNext;
        }
        public boolean canPrevious()
        {
            return canPrevious;
        }
        public void recycle()
        {

        }

    }
    /**
     * Shared by all widget instances and every provider callback; stays null until the first
     * updateWidgets call, so controls start out disabled.
     */
    static private PlayerState currentPlayerState=null;


    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn from the same stored snapshot; an empty array draws nothing.
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            updateAppWidget(context, appWidgetManager, appWidgetId,currentPlayerState);
        }
      
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        // The base call comes before the redraw; the new options are read back from the manager
        // inside updateAppWidget rather than from newOptions.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateAppWidget(context, appWidgetManager, appWidgetId,currentPlayerState);
    }
    
    @SuppressLint("NewApi")
	public static void updateWidgets(Context context) {

	}



	@SuppressLint("NewApi")
	public static void updateWidgets(Context context, Bitmap currentBitmap,
                                     String title, String subtitle,boolean canStop,boolean canPause,boolean canPlay,boolean canNext,boolean canPrevious)
    {
        int[] appWidgetIds;
        
        PlayerState oldPlayerState=currentPlayerState;
        // The new snapshot is published before any widget is drawn, so later onUpdate or options
        // callbacks use these values too.
        currentPlayerState=new PlayerState(currentBitmap,title,subtitle,canPause,canPlay,canStop,canNext,canPrevious);
        try {
            final AppWidgetManager gm = AppWidgetManager.getInstance(context);

        	// Starts with the ids bound to this provider class.
        	appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, TwoPlayerAppWidgetProvider.class));
            List<AppWidgetProviderInfo> mAppWidgetOptions=gm.getInstalledProviders();
            for (AppWidgetProviderInfo option: mAppWidgetOptions)
            {

                // Any installed provider whose package name ends in "pkg" replaces the id list
                // with its own ids; with several matches, the last one in the returned list wins.
                if(option.provider.getPackageName().endsWith("pkg"))
                {
                    appWidgetIds=gm.getAppWidgetIds(option.provider);
                }
            }

        // Perform this loop procedure for each App Widget that belongs to this provider
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Every id is drawn from the same snapshot, so all instances show identical state.
            updateAppWidget(context, gm, appWidgetId, currentPlayerState);
        }
        } finally
        {
            // Runs in finally, so the previous snapshot is passed to recycle even if a manager
            // call throws.
            if(oldPlayerState!=null)
            {
                oldPlayerState.recycle();
            }

        }}

    /**
     * Fits the longer side to the pixel size of ridDimension and keeps the aspect ratio with
     * integer division.
     */
    private static Bitmap scaleBitmap(Context context, Bitmap b, int ridDimension)
    {
        int size =context.getResources().getDimensionPixelSize(ridDimension);
        int s_b_width=b.getWidth();
        int s_b_height=b.getHeight();
        int d_b_width=-1;
        int d_b_height=-1;
        // Square images take the else branch, so both sides become size.
        if(s_b_width>s_b_height)
        {
            d_b_width=size;
            // Example: size 64 with a 200x100 source gives 64 and (64*100)/200 = 32.
            d_b_height=(size*s_b_height)/s_b_width;

        } else
        {
            d_b_height=size;
            d_b_width=(size*s_b_width)/s_b_height;
        }
        // When the source already has the target size, a bitmap is built from it without
        // resampling.
        if((s_b_width==d_b_width)&&(s_b_height==d_b_height))
        {
            return Bitmap.createBitmap(b);


        } else
        {
            // The final true asks for filtered scaling.
            return Bitmap.createScaledBitmap(b, d_b_width, d_b_height, true);
        }



    }
    @SuppressLint("NewApi")
	private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, PlayerState playerState) {
        // Below API 16 no host options are read, so the widget is treated as home-screen and
        // minWidth stays -1.
        boolean isKeyguard=false;
        int minWidth=-1;

        if(Build.VERSION.SDK_INT >= 16)
        {
            Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // A missing category falls back to -1, which is not the keyguard category, so the home
            // layout is used.
            int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            isKeyguard = (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
            minWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);

        }
        Bitmap currentBitmap=null;

        if(playerState!=null)
        {
            currentBitmap=playerState.getCurrentBitmap();
        }
        RemoteViews views;
        if(isKeyguard)
        {
          views = new RemoteViews(context.getPackageName(),
                R.layout.twoplayer_keyguard_appwidget);
            // Compared by reference, so a new Bitmap object is rescaled even if its pixels match.
            // While the source is null, lastKeyguardBitmap stays null and the placeholder is
            // decoded and scaled on every call.
            if((lastKeyguardBitmap==null)||(currentBitmap!=lastKeyguardBitmap))
            {
                // Only rescale if the bitmap has actually changed.
                lastKeyguardBitmap=currentBitmap;
                if(scaledKeyguardBitmap!=null)
                {
                    scaledKeyguardBitmap=null;
                }
                Bitmap mBitmap;
                if(currentBitmap==null)
                {
                    mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_blank);
                    // The placeholder is scaled like real art, so both fit the same keyguard
                    // dimension.
                    scaledKeyguardBitmap=scaleBitmap(context, mBitmap, R.dimen.widget_keyguard_bitmap_size);
                } else
                {
                    scaledKeyguardBitmap=scaleBitmap(context, currentBitmap, R.dimen.widget_keyguard_bitmap_size);

                }



            }
            // The image is applied by method name, because RemoteViews calls setImageBitmap on the
            // hosting view.
            views.setBitmap(R.id.albumView, "setImageBitmap", scaledKeyguardBitmap);
            
        } else
        {
         views = new RemoteViews(context.getPackageName(),
                R.layout.twoplayer_appwidget);
            Bitmap mBitmap;
        // Same reference-equality cache as the keyguard branch, but with its own static fields, so
        // switching between layouts does not discard the other layout's scaled image.
        if((lastBitmap==null)||(currentBitmap!=lastBitmap))
        {
            // Only rescale if the bitmap has actually changed.
            lastBitmap=currentBitmap;
            if(scaledBitmap!=null)
            {
                scaledBitmap=null;
            }
            if(currentBitmap==null)
            {
                mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_blank_appwidget);
                scaledBitmap=scaleBitmap(context, mBitmap, R.dimen.widget_bitmap_size);

            } else
            {
                scaledBitmap=scaleBitmap(context, currentBitmap, R.dimen.widget_bitmap_size);

            }



        }
        // Runs even when the cache hit skipped rescaling, since each call builds a fresh
        // RemoteViews.
        views.setBitmap(R.id.albumView, "setImageBitmap", scaledBitmap);
        }

        // Send media key codes to the player service
        views.setOnClickPendingIntent(R.id.playButton, makePendingIntent(context,131,KeyEvent.KEYCODE_MEDIA_PLAY));
        // Each control uses its own request code (131 to 135). Intents to the same service
        // differing only in extras would otherwise resolve to one shared PendingIntent carrying a
        // single key code.
        views.setOnClickPendingIntent(R.id.pauseButton, makePendingIntent(context,132,KeyEvent.KEYCODE_MEDIA_PAUSE));
        views.setOnClickPendingIntent(R.id.nextButton, makePendingIntent(context,133,KeyEvent.KEYCODE_MEDIA_NEXT));
        views.setOnClickPendingIntent(R.id.prevButton, makePendingIntent(context,134,KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        views.setOnClickPendingIntent(R.id.stopButton,makePendingIntent(context,135,KeyEvent.KEYCODE_MEDIA_STOP));

        // Request code 136 keeps the activity PendingIntent separate from the service ones.
        Intent launcherIntent=new Intent(context,TwoPlayer2Activity.class);
        PendingIntent pendingLauncherIntent=PendingIntent.getActivity(context,136,launcherIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the album panel launches the app
        views.setOnClickPendingIntent(R.id.albumPanel, pendingLauncherIntent);

        // Update the play/pause image
        if(playerState==null) {
            // No player state, so disable controls and show play button
            views.setBoolean(R.id.stopButton, "setEnabled",false);
            // Without a snapshot, every control is disabled and only the disabled play button is
            // shown in the play/pause slot.
            views.setBoolean(R.id.nextButton,"setEnabled",false);
            views.setBoolean(R.id.prevButton, "setEnabled", false);
            views.setBoolean(R.id.playButton, "setEnabled", false);
            views.setViewVisibility(R.id.playButton, View.VISIBLE);
            views.setViewVisibility(R.id.pauseButton, View.GONE);


            views.setTextViewText(R.id.albumTitle,"");
            views.setTextViewText(R.id.albumSubtitle,"");


        } else {
        	// Null titles become empty strings so stale text from an earlier update is cleared.
        	views.setTextViewText(R.id.albumTitle, (playerState.getTitle()==null?"":playerState.getTitle()));
        	views.setTextViewText(R.id.albumSubtitle,(playerState.getSubtitle()==null?"":playerState.getSubtitle()));
            views.setBoolean(R.id.stopButton, "setEnabled", playerState.canStop());
            views.setBoolean(R.id.nextButton,"setEnabled",playerState.canNext());
            views.setBoolean(R.id.prevButton, "setEnabled", playerState.canPrevious());

        	
        	// canPlay wins over canPause. Exactly one of play or pause is visible, and if neither
        	// is allowed a disabled play button fills the slot.
        	if(playerState.canPlay())
        	{
        		views.setBoolean(R.id.playButton, "setEnabled", true);
        		views.setViewVisibility(R.id.playButton, View.VISIBLE);
        		views.setBoolean(R.id.pauseButton, "setEnabled", false);
        		views.setViewVisibility(R.id.pauseButton, View.GONE);
        	} else if(playerState.canPause())
        	{
        		views.setBoolean(R.id.playButton, "setEnabled", false);
        		views.setViewVisibility(R.id.playButton, View.GONE);
        		views.setBoolean(R.id.pauseButton, "setEnabled", true);
        		views.setViewVisibility(R.id.pauseButton, View.VISIBLE);
        	} else
        	{
        		views.setBoolean(R.id.playButton, "setEnabled", false);
        		views.setViewVisibility(R.id.playButton, View.VISIBLE);  
        		views.setBoolean(R.id.pauseButton, "setEnabled", false);
        		views.setViewVisibility(R.id.pauseButton, View.GONE);    
        	}
        }
        // Next is shown in every width case; only stop, previous and the text panel are optional.
        views.setViewVisibility(R.id.nextButton,View.VISIBLE);
        // The keyguard layout gets an oversized width so the budget below always shows text, stop
        // and previous.
        if(isKeyguard) minWidth=100000;
        // Zero or -1 (API below 16, or no width option) skips the budget and takes the fixed else
        // branch.
        if(minWidth>0)
        {
            // Minimum widget width provided.
            boolean hideStop=true,hidePrev=true,hideText=true;
            // Each optional part needs at least 56 left, checked in order text, stop, previous.
            // Example: 250 leaves 81, text shows, 9 remain, so stop and previous hide. 360 leaves
            // 191, then 119 after text, then 63 after stop, so all show.
            minWidth -= 169; // Width taken by the always-visible controls.
            // Determine panels to hide
            if(minWidth>=56)
            {
                // We have room for Text panel
                hideText=false;
                // Text reserves 72 although only 56 was required to show it.
                minWidth -= 72; // Space reserved for text panel
                if(minWidth>=56)
                {
                    // Show Stop button
                    hideStop=false;
                    minWidth -= 56; // Space reserved for stop button
                    if(minWidth>=56)
                    {
                        // Show Previous button
                        hidePrev=false;
                    }
                }

            }
            if(hideText)
            {
                views.setViewVisibility(R.id.albumTextPanel,View.GONE);
            } else
            {
                views.setViewVisibility(R.id.albumTextPanel,View.VISIBLE);
            }
            if(hideStop)
            {
                views.setViewVisibility(R.id.stopButton,View.GONE);
                views.setViewVisibility(R.id.stopButtonDivider,View.GONE);
            } else
            {
                views.setViewVisibility(R.id.stopButton,View.VISIBLE);
                views.setViewVisibility(R.id.stopButtonDivider, View.VISIBLE);
            }
            if(hidePrev)
            {
                views.setViewVisibility(R.id.prevButton,View.GONE);
                views.setViewVisibility(R.id.prevButtonDivider,View.GONE);
            } else
            {
                views.setViewVisibility(R.id.prevButton,View.VISIBLE);
                views.setViewVisibility(R.id.prevButtonDivider, View.VISIBLE);
            }

        } else
        {
        	// With no usable width, stop is shown and previous hidden.
        	views.setViewVisibility(R.id.stopButton,View.VISIBLE);
        	views.setViewVisibility(R.id.stopButtonDivider,View.VISIBLE);
        	views.setViewVisibility(R.id.prevButton,View.GONE);
        	views.setViewVisibility(R.id.prevButtonDivider, View.GONE);     
        	views.setViewVisibility(R.id.nextButton,View.VISIBLE);
        }

        // Tell the app widget manager to update the widget

        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        }
    /**
     * The key code travels as the "com.daltevo.twoplayer2.KEYCODE" extra; FLAG_UPDATE_CURRENT
     * replaces extras on an existing PendingIntent with the same request code.
     */
    private static PendingIntent makePendingIntent(Context mContext,int id,int keycode)
    {
        final Intent intent = new Intent(mContext, LocalPlayerService.class);
        intent.putExtra("com.daltevo.twoplayer2.KEYCODE",keycode);
        return PendingIntent.getService(mContext, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
}
