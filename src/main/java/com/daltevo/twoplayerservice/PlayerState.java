/*
 * Holds the player's playback status and carries it between processes as a Parcelable. Play, pause
 * and capability flags are bits packed into one int, alongside playlist position and size,
 * playback mode, output device, a media-player state code and a foreground UPnP error. Each setter
 * raises the changed flag only when the stored value differs, except the error code and message,
 * which always raise it. Callers read the flag with getChanged and reset it with
 * setChanged(false). The copy constructor and the parcel form carry every field but changed.
 */
package com.daltevo.twoplayerservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;

public class PlayerState implements Parcelable {
    /**
     * Each flag is a distinct bit within state. For example, playing with pause and stop enabled
     * is 0x01 | 0x10 | 0x08 = 0x19.
     */
    public static final int IS_PLAYING_FLAG = 0x01;
    public static final int IS_PAUSED_FLAG = 0x02;
    public static final int CAN_PLAY_FLAG = 0x04;
    public static final int CAN_STOP_FLAG = 0x08;
    public static final int CAN_PAUSE_FLAG = 0x10;
    public static final int CAN_SEEK_FLAG = 0x20;
    public static final int CAN_NEXT_FLAG = 0x40;
    public static final int CAN_PREVIOUS_FLAG = 0x80;
    public static final int IS_TRANSITIONING_FLAG = 0x100;
    public static final int IS_ERROR_FLAG = 0x200;

    private int state;
    String outputDeviceID;
    private boolean hasLostFocus;
    /**
     * Neither copied nor parcelled, so copies and unparcelled instances start with false.
     */
    private boolean changed;

    private int playlistPosition;
    private int playlistItems;

    /**
     * setPlaybackMode stores any int without checking it against the mode constants below.
     */
    int playbackMode;

    private int mediaPlayerState;

    public static final int NORMAL_PLAYBACK_MODE = 0;
    public static final int LOOP_PLAYBACK_MODE = 1;
    public static final int SHUFFLE_PLAYBACK_MODE = 2;
    public static final int UPNP_PLAYBACK_MODE = 3;

    int foregroundUpnpErrorCode;
    String foregroundUpnpErrorMessage;


    /**
     * Sets or clears one bit, and marks changed only if the int actually differs. For example,
     * with state 0x05, clearing 0x04 gives 0x01 and marks changed; clearing it again leaves 0x01
     * and changes nothing.
     */
    private void setStateFlag(boolean on, int flag) {
        int oldState = state;
        if (on)
            state |= flag;
        else
            state &= ~flag;

        if (oldState != state)
            changed = true;

    }

    /**
     * Replaces all flags at once, unlike the single-bit setters.
     */
    public void setState(int state) {
        if (this.state != state) {
            changed = true;
            this.state = state;
        }
    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean value) {
        changed = value;
    }

    public boolean isPlaying() {
        return  (state & IS_PLAYING_FLAG) != 0;
    }

    public boolean isError() {
        return  (state & IS_ERROR_FLAG) != 0;
    }

    public void setIsError(boolean value) {
        setStateFlag(value, IS_ERROR_FLAG);
    }

    public boolean isPaused() {
        return  (state & IS_PAUSED_FLAG) != 0;
    }

    public boolean hasLostFocus() {
        return hasLostFocus;
    }

    /**
     * Stopped means neither the playing bit nor the paused bit is set, whatever capability bits
     * are present. For example, 0x0C (can play, can stop) counts as stopped.
     */
    public boolean isStopped() {
        return (state & (IS_PLAYING_FLAG | IS_PAUSED_FLAG)) == 0;
    }

    public void setCanPlay(boolean value) {
        setStateFlag(value, CAN_PLAY_FLAG);
    }

    public boolean canPlay() {
        return (state & CAN_PLAY_FLAG) != 0;
    }

    public void setIsTansitioning(boolean value) {
        setStateFlag(value, IS_TRANSITIONING_FLAG);
    }

    public boolean isTransitioning() {
        return (state & IS_TRANSITIONING_FLAG) != 0;
    }

    public void setCanStop(boolean value) {
        setStateFlag(value, CAN_STOP_FLAG);
    }

    /**
     * Focus loss is kept outside the bit set but still marks changed only when the value differs.
     */
    public void setFocusLostFlag(boolean value) {
        if (value != hasLostFocus) {
            hasLostFocus = value;
            setChanged(true);
        }
    }

    public boolean canStop() {
        return (state & CAN_STOP_FLAG) != 0;
    }

    public void setCanPause(boolean value) {
        setStateFlag(value, CAN_PAUSE_FLAG);
    }

    public boolean canPause() {
        return (state & CAN_PAUSE_FLAG) != 0;
    }

    public void setCanSeek(boolean value) {
        setStateFlag(value, CAN_SEEK_FLAG);
    }

    public boolean canSeek() {
        return (state & CAN_SEEK_FLAG) != 0;
    }

    public void setCanNext(boolean value) {
        setStateFlag(value, CAN_NEXT_FLAG);
    }

    public void setCanPrevious(boolean value) {
        setStateFlag(value, CAN_PREVIOUS_FLAG);
    }

    public boolean canNext() {
        return (state & CAN_NEXT_FLAG) != 0;

    }

    public boolean canPrevious() {
        return (state & CAN_PREVIOUS_FLAG) != 0;
    }

    public int getPlaybackMode() {
        return playbackMode;
    }

    public void setPlaybackMode(int mode) {
        if (playbackMode != mode) {
            changed = true;
            playbackMode = mode;
        }
    }

    public void setPlaylistPosition(int position) {
        if (playlistPosition != position) {
            playlistPosition = position;
            changed = true;
        }
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public int getPlaylistItems() {
        return playlistItems;
    }

    public void setPlaylistItems(int count) {
        if (playlistItems != count) {
            playlistItems = count;
            changed = true;
        }
    }

    public int getMediaPlayerState() {
        return mediaPlayerState;
    }

    public void setMediaPlayerState(int value) {
        if (mediaPlayerState != value) {
            mediaPlayerState = value;
            changed = true;
        }
    }

    public PlayerState() {
    }

    /**
     * Copies every field except changed.
     */
    public PlayerState(PlayerState playerState) {
        state = playerState.state;
        outputDeviceID = playerState.outputDeviceID;
        hasLostFocus = playerState.hasLostFocus;
        playbackMode = playerState.playbackMode;
        playlistPosition = playerState.playlistPosition;
        playlistItems = playerState.playlistItems;
        mediaPlayerState = playerState.mediaPlayerState;
        foregroundUpnpErrorMessage = playerState.foregroundUpnpErrorMessage;
        foregroundUpnpErrorCode = playerState.foregroundUpnpErrorCode;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(hasLostFocus ? 1 : 0);
        dest.writeInt(playbackMode);
        dest.writeInt(playlistPosition);
        dest.writeInt(playlistItems);
        dest.writeInt(mediaPlayerState);
        dest.writeString(outputDeviceID);
        dest.writeString(foregroundUpnpErrorMessage);
        dest.writeInt(foregroundUpnpErrorCode);
    }

    public static Parcelable.Creator<PlayerState> CREATOR = new Parcelable.Creator<PlayerState>() {

        @Override
        public PlayerState createFromParcel(Parcel source) {
            PlayerState newCL = new PlayerState();
            newCL.state = source.readInt();
            newCL.hasLostFocus = source.readInt() != 0;
            newCL.playbackMode = source.readInt();
            newCL.playlistPosition = source.readInt();
            newCL.playlistItems = source.readInt();
            newCL.mediaPlayerState = source.readInt();
            newCL.outputDeviceID = source.readString();
            newCL.foregroundUpnpErrorMessage = source.readString();
            newCL.foregroundUpnpErrorCode = source.readInt();
            return newCL;
        }

        @Override
        public PlayerState[] newArray(int size) {
            return new PlayerState[size];
        }
    };

    public void setOutputDeviceID(String value) {
        // Marks changed only when Utility.compareStrings reports the old and new IDs as different.
        if (!Utility.compareStrings(outputDeviceID, value)) {
            outputDeviceID = value;
            changed = true;
        }
    }

    public String getOutputDeviceID() {
        return outputDeviceID;
    }

    /**
     * Marks changed even when the same code is set again, as setForegroundUpnpErrorMessage does
     * for the message.
     */
    public void setForegroundUpnpErrorCode(int value) {
        changed = true;
        foregroundUpnpErrorCode = value;
    }

    public int getForegroundUpnpErrorCode() {
        return foregroundUpnpErrorCode;
    }

    public void setForegroundUpnpErrorMessage(String value) {
        changed = true;
        foregroundUpnpErrorMessage = value;
    }

    public String getForegroundUpnpErrorMessage() {
        return foregroundUpnpErrorMessage;
    }
}
