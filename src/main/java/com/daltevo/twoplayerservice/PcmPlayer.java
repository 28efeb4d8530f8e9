/*
 * Streams one PCM resource from HTTP into an AudioTrack. beginPlay fills in the format fields and
 * starts a worker thread that runs stream. stream calls open for the HTTP response, builds the
 * track and then loops: it waits on lock, reads, byte-swaps and writes audio, and reopens the
 * stream whenever a seek is pending. play, pause, seek and stop run on the caller's thread; they
 * change playStatus, seekTarget or closed under lock and wake the worker with notifyAll. The
 * position is baseMs plus the frames the track has played since baseFrames. Closing sets closed
 * and aborts the request, and the worker's finally block releases the track.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Plays DLNA raw PCM (audio/L16: big-endian 16-bit samples) streamed over HTTP through an
 * AudioTrack. A worker thread reads the stream; a seek asks the server for the stream from the new
 * time with TimeSeekRange.dlna.org. Listener calls are posted to the thread that created the player.
 * Status codes: 0 stopped, 1 seeking, 2 playing, 3 complete, 4 paused, 5 paused for focus loss.
 */
public class PcmPlayer {

	public interface PcmStatusListener {
		void onError(Exception e);
		void onStatusChanged(int status);
		void onSeekComplete();
	}

	public interface EndPlay {
		void onPrepared(int resumeState);
		void onError(Exception e);
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the player, so every posted
	 * listener and callback call runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Guards playStatus, seekTarget, closed, track and request, and is the monitor the worker
	 * waits on until a caller changes one of them.
	 */
	private final Object lock = new Object();
	private volatile PcmStatusListener listener;
	private MediaResource resource;
	private int sampleRate;
	private int channels;
	private volatile long durationMs;
	private int playStatus;
	/**
	 * A value of -1 means no seek is pending; a value of 0 or more is the target in milliseconds,
	 * which the worker consumes.
	 */
	private long seekTarget = -1;
	private boolean closed;
	private AudioTrack track;
	private HttpGet request;
	private InputStream stream;
	/**
	 * The position is baseMs + (head position - baseFrames) * 1000 / sampleRate; both bases are
	 * reset whenever the stream is reopened or the track is flushed.
	 */
	private volatile long baseMs;
	private volatile long baseFrames;

	public PcmPlayer(Context context) {
	}

	public void setListener(PcmStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the stream at positionMs on a worker thread, then calls cb.onPrepared with playback
	 * started (resumeState 7), paused (8) or paused for focus loss (11).
	 */
	public void beginPlay(MediaResource mr, final int resumeState, final int positionMs, final EndPlay cb) {
		resource = mr;
		String mimeType = mr.getMimeType();
		// If the resource gives no rate or channel count, they are read from the MIME parameters;
		// "audio/L16;rate=48000;channels=2" gives 48000 and 2, and without those parameters the
		// defaults are 44100 and 1.
		sampleRate = mr.getSampleFrequency() > 0 ? mr.getSampleFrequency() : mimeParameter(mimeType, "rate=", 44100);
		channels = mr.getChannels() > 0 ? mr.getChannels() : mimeParameter(mimeType, "channels=", 1);
		durationMs = mr.getDuration();
		// Maps resumeState to a status: 7 becomes 2 (playing), 11 becomes 5 (paused for focus
		// loss), and any other value becomes 4 (paused).
		playStatus = resumeState == 7 ? 2 : resumeState == 11 ? 5 : 4;
		Thread worker = new Thread("PcmPlayer") {
			@Override
			public void run() {
				stream(resumeState, positionMs, cb);
			}
		};
		// As a daemon thread, the worker does not keep the process alive on its own.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Splits on ';', trims each part and matches by prefix. A value that cannot be parsed is
	 * skipped so a later parameter can still match; if none matches, defaultValue is returned.
	 */
	private static int mimeParameter(String mimeType, String name, int defaultValue) {
		for (String parameter : mimeType.split(";")) {
			parameter = parameter.trim();
			if (parameter.startsWith(name)) {
				try {
					return Integer.parseInt(parameter.substring(name.length()));
				} catch (NumberFormatException e) {
				}
			}
		}
		return defaultValue;
	}

	private void stream(final int resumeState, int positionMs, final EndPlay cb) {
		HttpClient client = TwoPlayerHttpClient.create();
		boolean prepared = false;
		// One frame holds one 16-bit sample per channel, so stereo gives 4 bytes and mono gives 2.
		int frameBytes = 2 * channels;
		byte[] buffer = new byte[16384];
		int carry = 0;
		long framesWritten = 0;
		try {
			open(client, positionMs);
			int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			// The buffer is at least half a second of audio: 44100 Hz stereo gives 44100 * 4 / 2 =
			// 88200 bytes whenever the platform minimum is smaller.
			int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), sampleRate * frameBytes / 2);
			synchronized (lock) {
				// If stop came while open was running, the worker leaves before creating a track;
				// finally still closes the stream.
				if (closed)
					return;
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				baseFrames = track.getPlaybackHeadPosition();
				// Plays only if no pause arrived during open; otherwise the track waits for
				// play(), which calls track.play through setPlayStatus.
				if (playStatus == 2)
					track.play();
			}
			prepared = true;
			handler.post(new Runnable() {
				public void run() {
					cb.onPrepared(resumeState);
				}
			});
			for (;;) {
				long seek;
				synchronized (lock) {
					// Sleeps while paused with no seek pending; setPlayStatus, seek and
					// stopNoStatusChange each call notifyAll to end the wait.
					while (!closed && seekTarget < 0 && playStatus != 2)
						lock.wait();
					if (closed)
						break;
					seek = seekTarget;
				}
				if (seek >= 0) {
					synchronized (lock) {
						// Pausing and flushing discards the audio queued from the old position,
						// and baseFrames is then reset so the position counts from the new
						// stream's start.
						track.pause();
						track.flush();
						baseFrames = track.getPlaybackHeadPosition();
					}
					synchronized (lock) {
						// Aborting the old request unblocks any read still waiting on the previous
						// connection before the new one is opened.
						if (request != null)
							request.abort();
					}
					Utility.safeClose(stream);
					open(client, seek);
					carry = 0;
					framesWritten = 0;
					synchronized (lock) {
						// Clears the target only if no newer seek arrived during open; a newer
						// target stays pending and the next loop pass handles it.
						if (seekTarget == seek)
							seekTarget = -1;
						if (playStatus == 2)
							track.play();
					}
					// -1 tells postStatus to report onSeekComplete, followed by the current
					// status.
					postStatus(-1);
					continue;
				}
				int n = stream.read(buffer, carry, buffer.length - carry);
				if (n < 0) {
					// Wait for the written frames to be played, unless a seek or close comes first.
					while (track.getPlaybackHeadPosition() - baseFrames < framesWritten && !isInterrupted())
						Thread.sleep(50);
					if (isInterrupted())
						continue;
					synchronized (lock) {
						playStatus = 3;
						track.stop();
					}
					postStatus(3);
					// After completion the worker stays parked until a seek (which sets status 3
					// back to 2) or a close interrupts it.
					while (!isInterrupted())
						synchronized (lock) {
							lock.wait();
						}
					continue;
				}
				int total = carry + n;
				// Only whole frames are written. With stereo (4 bytes), a carry of 2 and n =
				// 16381, the total is 16383, 16380 bytes are usable and 3 bytes carry over.
				int usable = total - total % frameBytes;
				// L16 is big-endian, AudioTrack takes the platform's little-endian samples.
				for (int i = 0; i < usable; i += 2) {
					byte b = buffer[i];
					buffer[i] = buffer[i + 1];
					buffer[i + 1] = b;
				}
				track.write(buffer, 0, usable);
				framesWritten += usable / frameBytes;
				carry = total - usable;
				// Moves the partial frame to the front, so the next read appends to it and the
				// byte swap stays aligned on sample boundaries.
				System.arraycopy(buffer, usable, buffer, 0, carry);
			}
		} catch (final Exception e) {
			// A failure after close, such as the exception from an aborted request, is not
			// reported.
			if (!isClosed()) {
				Log.error("PCM stream failed.", e);
				// Failures before the first onPrepared go to the beginPlay callback; later ones go
				// to the listener.
				final boolean wasPrepared = prepared;
				handler.post(new Runnable() {
					public void run() {
						if (!wasPrepared)
							cb.onError(e);
						else if (listener != null)
							listener.onError(e);
					}
				});
			}
		} finally {
			Utility.safeClose(stream);
			synchronized (lock) {
				if (track != null)
					track.release();
				track = null;
			}
		}
	}

	/**
	 * Requests the stream from positionMs; the server's TimeSeekRange answer gives the real start
	 * and, when the resource had none, the duration.
	 */
	private void open(HttpClient client, long positionMs) throws IOException {
		HttpGet get = new HttpGet(resource.getUrl());
		get.addHeader("transferMode.dlna.org", "Streaming");
		// Positions are sent in seconds with three decimals: 12345 ms becomes "npt=12.345-".
		// Position 0 sends no header and starts from the beginning.
		if (positionMs > 0)
			get.addHeader("TimeSeekRange.dlna.org", String.format(Locale.US, "npt=%.3f-", positionMs / 1000.0));
		synchronized (lock) {
			if (closed)
				throw new IOException("Closed.");
			request = get;
		}
		HttpResponse response = client.execute(get);
		int statusCode = response.getStatusLine().getStatusCode();
		// Any status from 300 upward, redirects included, fails the open.
		if (statusCode >= 300)
			throw new IOException("HTTP " + statusCode + " " + response.getStatusLine().getReasonPhrase());
		// If the response has no TimeSeekRange header, or one that cannot be parsed, the requested
		// position is taken as the start.
		long start = positionMs;
		Header seekRange = response.getFirstHeader("TimeSeekRange.dlna.org");
		NptSeekRange range = seekRange == null ? null : NptSeekRange.parse(seekRange.getValue().trim());
		if (range != null) {
			start = range.startMilliseconds;
			if (durationMs <= 0 && range.totalMilliseconds > 0)
				durationMs = range.totalMilliseconds;
		}
		baseMs = start;
		stream = response.getEntity().getContent();
	}

	private boolean isClosed() {
		synchronized (lock) {
			return closed;
		}
	}

	private boolean isInterrupted() {
		synchronized (lock) {
			// True while a close or a seek is pending; the end-of-stream waits use it to stop
			// early.
			return closed || seekTarget >= 0;
		}
	}

	/** Posts a status change, or with -1 the end of a seek followed by the status then (not when the post runs). */
	private void postStatus(final int status) {
		// The status is read when the post is queued, so a later change before the Runnable runs
		// does not alter what is reported.
		final int current = playStatus;
		handler.post(new Runnable() {
			public void run() {
				PcmStatusListener l = listener;
				if (l == null)
					return;
				if (status == -1) {
					l.onSeekComplete();
					l.onStatusChanged(current);
				} else
					l.onStatusChanged(status);
			}
		});
	}

	private void setPlayStatus(int status) {
		synchronized (lock) {
			if (closed)
				return;
			playStatus = status;
			// The track is null until the worker builds it; the worker then applies playStatus
			// itself.
			if (track != null) {
				if (status == 2)
					track.play();
				else
					track.pause();
			}
			lock.notifyAll();
		}
		postStatus(status);
	}

	public void play() {
		setPlayStatus(2);
	}

	public void pause() {
		setPlayStatus(4);
	}

	public void pauseForFocusLoss() {
		setPlayStatus(5);
	}

	public void seek(int ms) {
		synchronized (lock) {
			if (closed)
				return;
			seekTarget = ms;
			// Seeking after completion restarts playback, which also releases the worker from its
			// post-completion wait.
			if (playStatus == 3)
				playStatus = 2;
			// A paused track may hold the worker in write(); flushing it lets the worker see the seek.
			if (track != null && playStatus != 2)
				track.flush();
			lock.notifyAll();
		}
		postStatus(1);
	}

	public boolean canSeek() {
		String flags = resource == null ? null : resource.getDlnaFlags();
		// Seeking needs a known duration and a DLNA flags string that does not contain
		// "DLNA.ORG_OP=0"; missing flags count as seekable.
		return durationMs > 0 && (flags == null || !flags.contains("DLNA.ORG_OP=0"));
	}

	public long getPositionInMilliseconds() {
		synchronized (lock) {
			// While a seek is pending, the target is reported, so the position jumps at once
			// instead of drifting from the old stream.
			if (seekTarget >= 0)
				return seekTarget;
			if (track == null)
				return baseMs;
			// Worked example: baseMs 10000, and the head has advanced 22050 frames at 44100 Hz, so
			// 10000 + 500 = 10500 ms.
			return baseMs + (track.getPlaybackHeadPosition() - baseFrames) * 1000L / sampleRate;
		}
	}

	public long getDurationInMilliseconds() {
		return durationMs;
	}

	public void stop() {
		stopNoStatusChange();
		postStatus(0);
	}

	public void stopNoStatusChange() {
		synchronized (lock) {
			// Once closed is set, the worker leaves its loop, later setPlayStatus and seek calls
			// are ignored, and open refuses to start a new request.
			closed = true;
			if (request != null)
				request.abort();
			if (track != null) {
				track.pause();
				track.flush();
			}
			lock.notifyAll();
		}
	}

	/**
	 * Ends playback the same way as stopNoStatusChange, with no status posted to the listener.
	 */
	public void close() {
		stopNoStatusChange();
	}
}
