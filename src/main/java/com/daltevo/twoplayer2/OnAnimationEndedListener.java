package com.daltevo.twoplayer2;

/**
 * Told when an AudioPlayerTrackView's animation ends. A top-level type, so that AudioPlayerTrackView
 * and AudioPlayerSwitcherView can each implement the other's listener without cyclic inheritance.
 */
public interface OnAnimationEndedListener {
	void onPlayerTrackAnimationEnded(AudioPlayerTrackView trackView);

}
