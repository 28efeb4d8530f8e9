/*
 * Shows the transport controls (play or pause, stop, next, previous, play mode) with album art and
 * track text, and acts as a player observer of the shared DataModelFragment. onAttach stores the
 * activity and application context, which onCreate needs to look up the DataModelFragment.
 * onCreateView inflates the views, wires click listeners that send commands to that fragment, and
 * registers this observer; onDestroyView unregisters it. State and metadata callbacks are posted
 * through a Handler and update the views and the cached flags that the click listeners read before
 * sending a command.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MusicUtils;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.LinearLayoutButton;
import com.daltevo.xcontrols.UrlImageView;

public class PlayerControlFragment extends Fragment
    implements DataModelFragment.IPlayerObserver
{
    TwoPlayer2Activity activity;
    Context context;
    /**
     * Latest state from updatePlayerState, or null before the first one arrives; the content
     * button does nothing while it is null.
     */
    PlayerState m_playerState;
    UrlImageView urlImageView;
   
    /**
     * These flags copy the last PlayerState so the listeners send only commands the player
     * currently allows.
     */
    boolean canPause;
    boolean canPlay;
    boolean canStop;
    
    /**
     * Holds -1 after resetPlayerState, which matches no mode, so the first state received always
     * sets the play mode icon.
     */
    int playbackMode;
    
    MediaItemList mediaItemList;
    private DataModelFragment dataModelFragment;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton stopButton;
    private ImageButton previousButton;
    private LinearLayoutButton contentButton;
    private TextView trackNameView;
    private TextView subTitleView;
    private View textPanel;
    private LinearLayout buttonPanel;
    /**
     * Set from the media type in onMetadataChanged: true only for audio, video or image items.
     */
    private boolean contentClickEnabled;
    private ImageButton playModeButton;
    /**
     * Can be set before the view exists; onCreateView applies it, and may also force it to false
     * on narrow screens.
     */
    private boolean showTextPanel=true;
    /**
     * Created when the fragment is constructed, so posted callbacks run on that thread's looper,
     * which is where the views are touched.
     */
    Handler handler = new Handler();
    /**
     * The upnp class string from the last metadata, returned by getMediaType.
     */
    String mediaType;
    
   
    
    public static PlayerControlFragment create()
    {
        return new PlayerControlFragment();
    }
    
    public PlayerControlFragment()
    {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    private void restoreInstanceState(Bundle bundle){
         
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        // The cast throws ClassCastException if the hosting activity is not a TwoPlayer2Activity.
        this.activity = (TwoPlayer2Activity) activity;
        context = activity.getApplicationContext();
        super.onAttach(activity);
    }

    /*
     * Deal with the fact that it's not guaranteed that the parent activity exists
     * when the destroy method has been called!
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the content button listener, which checks for null, cannot start an activity
        // after detach.
        activity = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
          restoreInstanceState(savedInstanceState);
        }
        
        // context is already set here because onAttach runs before onCreate.
        dataModelFragment = DataModelFragment.getInstance(context, getFragmentManager());
    }
    
    public boolean getShowTextPanel()
    {
        return showTextPanel;
    }

    public void setShowTextPanel(boolean value)
    {
        showTextPanel = value;
        // Before onCreateView the flag is only stored; onCreateView applies it later.
        if (textPanel != null) {
            textPanel.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Starts each new view with no state and playbackMode -1, so the next updatePlayerState
        // redraws the play and play mode buttons.
        resetPlayerState();
        contentClickEnabled = false;
         
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.player_control_fragment, container, false);
        
        contentButton = (LinearLayoutButton)view.findViewById(R.id.contentButton);
        buttonPanel = (LinearLayout)view.findViewById(R.id.buttonPanel);
        urlImageView = (UrlImageView)view.findViewById(R.id.albumImageView);
        
        textPanel = view.findViewById(R.id.textPanel);
        previousButton = (ImageButton)view.findViewById(R.id.previousButton);
        stopButton = (ImageButton)view.findViewById(R.id.stopButton);
        nextButton = (ImageButton)view.findViewById(R.id.nextButton);
        playButton = (ImageButton)view.findViewById(R.id.playButton);
        trackNameView = (TextView)view.findViewById(R.id.trackNameView);
        subTitleView = (TextView)view.findViewById(R.id.albumNameView);
        playModeButton = (ImageButton)view.findViewById(R.id.playModeButton);
        playModeButton.setClickable(true);
        
        //On Ouya, hide the buttons and keep them from taking focus
        if (Utility.isOuyaDevice(getActivity())) {
            buttonPanel.setVisibility(View.GONE);
            buttonPanel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
               
        //Hide the text if there is not enough space for it
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the width from the layout params in pixels. Example: widthPixels 720, width 96
        // gives (720 - 576) / 96 = 1.5, below 3, so the text is hidden; widthPixels 1080 gives
        // 5.25 and keeps it. This check can only turn the panel off, never back on.
        float buttonWidth = stopButton.getLayoutParams().width;
        if ((metrics.widthPixels - 6* buttonWidth) / buttonWidth < 3) 
        {
            showTextPanel = false;
        }
        if (textPanel != null)
        {
            setShowTextPanel(showTextPanel);
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (canStop)
                {
                    dataModelFragment.stop();
                }
            }
        });
       
        // updatePlayerState sets at most one of canPlay and canPause, so this toggles; if neither
        // is set the click does nothing.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (canPlay)
                {
                    dataModelFragment.play();
                }
                else if (canPause)
                {
                    dataModelFragment.pause();
                }
            }
        });
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {           
                dataModelFragment.nextTrack();
            }
        });
        
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {           
                dataModelFragment.previousTrack();
            }
        });
        
        playModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {           
               if (dataModelFragment!=null)
               {
                 // nextPlayMode returns the new mode; 0, 1 and 2 each get a toast, and any other
                 // value shows none.
                 int playMode = dataModelFragment.nextPlayMode();
                 
                 int toastRid = -1;
                 
                 switch (playMode) {
                 case 0:
                     toastRid = R.string.play_once_mode_toast;
                     break;
                 case 1:
                     toastRid = R.string.repeat_mode_toast;
                     break;
                 case 2:
                     toastRid = R.string.shuffle_mode_toast;
                     break;
                 }
                 
                 if (toastRid != -1) {
                     Toast t = Toast.makeText(getActivity(), getActivity().getString(toastRid), Toast.LENGTH_SHORT);
                     // Centred, then shifted 40 pixels up.
                     t.setGravity(Gravity.CENTER, 0, -40);
                     t.show();
                 }
               }
            }
        });
        

        if (contentButton != null) {
            contentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {           
                    // Needs a playable media type from the metadata, some player state, and an
                    // attached activity.
                    if (contentClickEnabled && m_playerState !=null && activity != null)
                    {
                        activity.startPlayerActivity();
                    } 
                }
          
            });
        }

        // Registered only after every view is bound, so callbacks find them; it stays registered
        // until onDestroyView.
        dataModelFragment.addPlayerObserver(this); 

        return view;
    }
    
    @Override
    public void onDestroyView() {
 
        // Runnables posted before this may still run; they null-check views, and nulling
        // playButton stops updatePlayerState from touching any button.
        dataModelFragment.removePlayerObserver(this); 
        urlImageView = null;
        previousButton = null;
        nextButton = null;
        playButton = null;
        trackNameView = null;
        subTitleView = null;
        super.onDestroyView();
    }
    
    
    @Override
    public void onDestroy() {
        dataModelFragment = null;
        super.onDestroy();
    }

    
    @Override
    public boolean showPlayerError(String error) {
        return false;
    }
    
    @Override
    public void onPlayerStateChanged(boolean active) {
 
    }

    @Override
    public void onOutputDeviceChanged(String deviceHandle) {
        
    }

    @Override
    public void onServiceBinderDied() {
        
    }
    
    @Override
    public void onMediaItemDeleted(MediaItem mediaItem) {
        
    }

    @Override
    public void onMetadataChanged(final PlayerMetadata metadata) {
        // The callback may come on another thread, so the work is posted; it can run after
        // onDestroyView, hence the null checks below.
        handler.post(new Runnable () {
            @Override
            public void run()
            {
                if (urlImageView != null)
                {
                  MediaItem mediaItem = new MediaItem(metadata.getDeviceID(), metadata.getTitle(), metadata.getIconURL(),metadata.getNodeID(),metadata.getUpnpClass());
                  urlImageView.setMediaItem(mediaItem, true);
                }
                if (trackNameView !=null)
                {
                    String trackName = metadata.getTitle();
                    // Skips setText when the text is unchanged, treating two nulls as equal.
                    if (!MusicUtils.nullableEquals(trackName,trackNameView.getText())) {
                        trackNameView.setText(trackName);
                    }
                }
                if (subTitleView !=null)
                {
                    String albumName = metadata.getSubTitle();
                    if (!MusicUtils.nullableEquals(albumName,subTitleView.getText())) {
                        subTitleView.setText(albumName);
                    }
                }  
                
                // Only audio, video and image items let the content button open the player
                // activity.
                int type = MediaItem.getMediaItemTypeFromContentType(metadata.getUpnpClass());
                switch (type) 
                {
                case MediaItem.AUDIO_ITEM_TYPE:
                case MediaItem.VIDEO_ITEM_TYPE:
                case MediaItem.IMAGE_ITEM_TYPE:
                    contentClickEnabled = true;
                    break;
                default:
                    contentClickEnabled = false;
                    break;     
                }
                
                mediaType = metadata.getUpnpClass();
            }
        });
    }

    @Override
    public void updateProgress(long progress, long duration) {

    }
    
    private void resetPlayerState() {
        m_playerState = null;
        canPause = false;
        canPlay = false;
        
        playbackMode = -1;
    }
    
    @Override
    public void updatePlayerState(final PlayerState playerState) {
        
        handler.post(new Runnable() 
        {
            @Override
            public void run()
            {
                // Stored even when the views are gone, so the content button check sees the latest
                // state.
                m_playerState = playerState;
                
                if (playButton != null) {
                    // Both cleared first; pause wins when the state allows both, leaving at most
                    // one true.
                    canPause = false;
                    canPlay = false;
                    
                    if (playerState.canPause()) {
                        canPause = true;
                        playButton.setImageResource(R.drawable.ic_pause);
                        playButton.setEnabled(true);
                    } else if (playerState.canPlay())
                    {
                        canPlay = true;
                        playButton.setImageResource(R.drawable.ic_play);
                        playButton.setEnabled(true);
                    } else
                    {
                        playButton.setEnabled(false);
                    }
                    
                    // The icon is redrawn only when the mode changes; an unknown mode shows a
                    // blank icon.
                    if (playbackMode != playerState.getPlaybackMode())
                    {
                        playbackMode = playerState.getPlaybackMode();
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
                        default:
                            playModeButton.setImageResource(R.drawable.ic_blank);
                            break;
                        }
                    }
                    
                    // canStop is updated even if stopButton is null, so the stop listener stays in
                    // step with the state.
                    canStop = playerState.canStop();
                    if (stopButton != null) {
                        stopButton.setEnabled(canStop);
                    }
                    
                    nextButton.setEnabled(playerState.canNext());
                    previousButton.setEnabled(playerState.canPrevious());
                } 
            }
        });
    }

    @Override
    public void autoSeekStateChanged(boolean active) {
        
    }
    
    @Override
    public void onVolumeChanged(int streamType, boolean muted, int volume, int maxVolume) {
        
    }
    
    public String getMediaType() {
        return mediaType;
    }

}
