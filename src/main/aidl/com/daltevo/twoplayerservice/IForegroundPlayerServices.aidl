package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.IDatasourceListener;

/** What the foreground video and image fragments report back to LocalPlayerService. */
interface IForegroundPlayerServices {
	int getVersion();
	void release();
	void onPrepared();
	void setVideoDatasourceListener(IDatasourceListener listener);
	void setImageDatasourceListener(IDatasourceListener listener);
	void setForegroundState(int mediaPlayerState);
	void seekComplete();
	void updatePosition(long currentPositionMs, long durationMs);
	void setCurrentVolume(int streamVolumeType, boolean isMuted, int volume, int maxVolume);
}
