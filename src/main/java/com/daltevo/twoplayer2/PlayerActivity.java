/*
 * Hosts one player fragment in android.R.id.content, picked from the current media type and
 * whether output goes to the local device. It registers with DataModelFragment as player observer
 * and UI request handler in onCreate and unregisters in onDestroy. Metadata and state callbacks,
 * plus UI requests posted through a Handler, lead to updatePlayerType, which maps the input to one
 * of five type constants and adds, replaces or removes the fragment only when that type changes.
 * Key events go first to registered PlayerKeyObservers in order, then to the data model, then to
 * the default handling. Player errors show an alert whose OK button finishes the activity.
 */
package com.daltevo.twoplayer2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.util.ArrayList;

public class PlayerActivity extends FragmentActivity implements DataModelFragment.IPlayerObserver, DataModelFragment.IUserInterfaceRequestHandler {
	public interface PlayerKeyObserver {
		public boolean onPlayerKeyDown( int keyCode, KeyEvent event ); 
		public boolean onPlayerKeyUp( int keyCode, KeyEvent event ); 
	}
	
	/**
	 * Observers are asked in registration order, and the first one that returns true consumes the
	 * event.
	 */
	ArrayList<PlayerKeyObserver> keyObservers = new ArrayList<PlayerKeyObserver>();
	public void addPlayerKeyObserver( PlayerKeyObserver observer ) {
		keyObservers.add(observer);
	}

	public void removePlayerKeyObserver( PlayerKeyObserver observer ) {
		keyObservers.remove(observer);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		for( PlayerKeyObserver observer : this.keyObservers ) {
			if ( observer.onPlayerKeyUp( keyCode, event ) ) {
				return true;
			}
		}
		
		// Key-up events go to handleKeyUpEvent, while key-down events go to handleKeyEvent.
		if ( dataModelFragment != null && dataModelFragment.handleKeyUpEvent( keyCode ) ) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for( PlayerKeyObserver observer : this.keyObservers ) {
			if ( observer.onPlayerKeyDown( keyCode, event ) ) {
				return true;
			}
		}
		
		if ( dataModelFragment != null && dataModelFragment.handleKeyEvent( keyCode ) ) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	Fragment player;
	public Fragment getPlayerFragment() {
		return player;
	}
	
	/**
	 * EMPTY_TYPE means no fragment; because currentPlayerType starts at 0, the first non-empty
	 * type always creates a fragment.
	 */
	private final int EMPTY_TYPE = 0;
	private final int LOCAL_IMAGE_TYPE = 1;
	private final int AUDIO_TYPE = 2;
	private final int REMOTE_CONTROLLER_TYPE = 3;
	private final int VIDEO_TYPE = 4;
	
	int currentPlayerType;
	PlayerState currentPlayerState;
	PlayerMetadata currentMetadata;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		if ( savedInstanceState != null ) {
			// After recreation the FragmentManager has already restored the fragment; looking it
			// up, along with restoring the saved type, lets the next switch replace it instead of
			// adding a second one.
			player = getSupportFragmentManager().findFragmentById(android.R.id.content);
			currentPlayerType = savedInstanceState.getInt( "playerType" );
		}

		dataModelFragment = DataModelFragment.getInstance( this, getSupportFragmentManager() );

		dataModelFragment.addUserInterfaceRequestHandler(this);
		dataModelFragment.addPlayerObserver(this);
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt( "playerType", currentPlayerType );
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate.
		dataModelFragment.removeUserInterfaceRequestHandler( this );
		dataModelFragment.removePlayerObserver(this);
		super.onDestroy();

	}


	@Override
	public void onPlayerStateChanged(boolean isInPlaylist) {
	}

	@Override
	public void onMetadataChanged( PlayerMetadata metaData) {
		currentMetadata = metaData;
		// Updates arriving while the activity closes are stored but start no fragment transaction.
		if ( !isFinishing() ) {
			updatePlayerType( currentPlayerState, currentMetadata );
		}
	}

	
	@Override
	public void updatePlayerState(PlayerState playerState) {
		currentPlayerState = playerState;
		
		if ( !isFinishing() ) {
			// Until a non-empty output device ID and metadata have both arrived, the state is only
			// stored.
			if  ( !Utility.isNullOrEmpty( playerState.getOutputDeviceID() ) && currentPlayerState != null && currentMetadata != null ) {
				updatePlayerType( currentPlayerState, currentMetadata );
			}
		}
	};

	@Override
	public void updateProgress(long position, long length) {
	}

	/**
	 * Example: video on "$localDevice$" gives VIDEO_TYPE, video elsewhere gives
	 * REMOTE_CONTROLLER_TYPE, and a local item that is neither video nor image stays EMPTY_TYPE,
	 * which removes the current player.
	 */
	private int getPlayerType( int mediaType, boolean isLocal ) {
		// audio always gets the audio player; anything else on a remote device gets the remote control.
		int type = EMPTY_TYPE;    
		if  ( mediaType == MediaItem.AUDIO_ITEM_TYPE )  {
			type = AUDIO_TYPE;
		} else if ( !isLocal ) {
			type = REMOTE_CONTROLLER_TYPE;
		} else {
			switch( mediaType ) {
				case MediaItem.VIDEO_ITEM_TYPE:
					type = VIDEO_TYPE;
					break;
				case MediaItem.IMAGE_ITEM_TYPE:
					type = LOCAL_IMAGE_TYPE;
					break;
			}
		}
		
		return type;
	}
	
	private void updatePlayerType( PlayerState playerState, PlayerMetadata metaData ) {
		if  ( playerState == null || metaData == null || playerState.getOutputDeviceID() == null ) {
			return;
		}

		
		
		// Output counts as local only when the device ID equals the marker that a new
		// NetworkConfiguration selects.
		boolean isLocal = "$localDevice$".equals(playerState.getOutputDeviceID()); 
		
		// Both callers pass currentMetadata, so reading the field gives the same value as the
		// parameter.
		int mediaType = MediaItem.getMediaItemTypeFromContentType( currentMetadata.getUpnpClass() );
		
		updatePlayerType(mediaType, isLocal);
	}

		
	private void updatePlayerType( int mediaType, boolean isLocal ) {
		int type = getPlayerType( mediaType, isLocal );
		
  		// When the type is unchanged, the running fragment is kept untouched.
  		if ( type != currentPlayerType ) {
  			if ( dataModelFragment != null ) {
  				// Any auto-seek timer is cancelled before the player it belongs to is swapped out.
  				dataModelFragment.cancelAutoSeekTimer();
  			}
  			
  			currentPlayerType = type;
  			
  			Fragment newFragment = null;
  			switch( currentPlayerType ) {
  				case VIDEO_TYPE:
  					newFragment = new VideoPlayerFragment();
  					break;
  				case LOCAL_IMAGE_TYPE:
  					newFragment = new ImagePlayerFragment();
  					break;
  				case AUDIO_TYPE:
  					newFragment = new AudioPlayerFragment();
  					break;
  				case REMOTE_CONTROLLER_TYPE:
  					newFragment = new RemoteControlFragment();
  					break;
	  		}
	  			
	  			
  			if ( newFragment != null ) {
  				if ( player != null ) {
  					// commitAllowingStateLoss does not throw when the switch comes after the state
  					// was saved, though such a change can be lost if the activity is recreated.
  					getSupportFragmentManager().beginTransaction().replace(android.R.id.content, newFragment).commitAllowingStateLoss();
  				}
  				else {
	  				getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commitAllowingStateLoss();
  				}
  					
	  			player = newFragment;
  			} else if ( player != null ) {
  				getSupportFragmentManager().beginTransaction().remove(player).commitAllowingStateLoss();
  				player = null;
  			}
  		}
	}

	
	
	
	@Override
	public boolean showPlayerError(String message) {
		boolean result = true;
		// Only the first error opens a dialog; later calls still return true but show nothing, and
		// dismissing with OK finishes the activity.
		if ( !this.inErrorDialog ) {
			inErrorDialog = true;

			AlertDialogFragment dlg = AlertDialogFragment.newInstance(this, message);
			dlg.show(getSupportFragmentManager(), "playerAlertDialog");
		}
		return result;
	}

	public static class AlertDialogFragment extends DialogFragment {		
		public static AlertDialogFragment newInstance(Activity activity, String message) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
	        // The title is stored as a resource ID and resolved when the dialog is built.
	        args.putInt("title", R.string.app_name );
	        args.putString("message", message  );
	        frag.setArguments(args);
	        return frag;
	    }
	
	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int icon = R.drawable.ic_dialog_alert_holo_light;
	        // Below API 11 the platform's own alert icon is used.
	        if ( Build.VERSION.SDK_INT < 11 ) {
	        	icon = android.R.drawable.ic_dialog_alert;
	        }
	    	
	        int title = getArguments().getInt("title");
	        String message = getArguments().getString("message");
	
	        return new AlertDialog.Builder( getActivity() )
	                .setIcon(icon)
	                .setTitle(title)
	                .setMessage( message )
	                .setPositiveButton(R.string.alert_dialog_ok,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	
	                        	// getActivity() is null once the fragment is detached, so the
	                        	// click then does nothing.
	                        	if ( getActivity() != null ) {
	                        		getActivity().finish();
	                        	}
	                        }
	                    }
	                )
	                .create();
        }
	}

	boolean inErrorDialog;
	
	@Override
	public void onVolumeChanged(int instanceId, boolean muted, int volume, int maxVolume) {
	}

	@Override
	public void onOutputDeviceChanged(String outputDeviceID) {
	}

	/**
	 * Set in onResume and cleared in onPause; gates onRequestUserInterface.
	 */
	private boolean resumed;
	@Override
	protected void onPause() {
		resumed = false;
		if ( this.dataModelFragment != null ) {
			// Leaving the foreground stops any pending auto-seek.
			this.dataModelFragment.cancelAutoSeekTimer();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}
	
	Handler handler = new Handler();
	@Override
	public boolean onRequestUserInterface(final int mediaType, final boolean isLocal) {
		// Requests are accepted only while resumed, and the switch is posted to the Handler so it
		// runs later on the thread that created the activity; false tells the caller nothing was
		// done.
		if ( resumed ) {
			handler.post( new Runnable() { public void run() { updatePlayerType(mediaType, isLocal); } } );
			return true;
		}
		
		return false;
	}

	@Override
	public void onUpnpStopCommand() {
		finish();
	}

	@Override
	public void onMediaItemDeleted(MediaItem item) {
	}

	@Override
	public void onServiceBinderDied() {
		// Losing the service connection ends the player unless it is already finishing.
		if ( !isFinishing() ) {
			finish();
		}
	}
	
	private DataModelFragment dataModelFragment;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Motion events get the data model first and then default handling; key observers are not
		// asked.
		if ( dataModelFragment != null && dataModelFragment.handleGenericMotionEvent(event) ) {
			return true;
		}
		
		return super.onGenericMotionEvent(event);
	}


	@Override
	public void autoSeekStateChanged(boolean seeking) {
	}
}
