/*
 * Tests PcmPlayer against a local HTTP server that sends one second of 8 kHz mono 16-bit samples,
 * big-endian. It checks that the bytes reaching AudioTrack are the same samples in little-endian
 * order, and that a seek makes a new request with a TimeSeekRange header. Robolectric's AudioTrack
 * listener copies the written data into a buffer, and a player listener records status codes. The
 * main looper runs while the test waits, so the listener callbacks arrive.
 */
package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.daltevo.media.MediaResource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PcmPlayer reads big-endian L16 over HTTP into the AudioTrack, and seeks with TimeSeekRange. */
@RunWith(RobolectricTestRunner.class)
public class PcmPlayerStreamTest {
	private static final int RATE = 8000;
	/**
	 * Filled on the audio track's writing thread and read by the test, so both sides lock it.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * The TimeSeekRange value of each request in order, null when a request had none.
	 */
	private final List<String> seekHeaders = new ArrayList<String>();
	/**
	 * Status codes in arrival order; -1 marks a completed seek.
	 */
	private final List<Integer> statuses = new ArrayList<Integer>();
	private HttpServer server;
	private final ShadowAudioTrack.OnAudioDataWrittenListener capture = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			synchronized (written) {
				written.write(data, 0, data.length);
			}
		}
	};

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(capture);
		if (server != null)
			server.stop(0);
	}

	/** One second of mono samples 0, 1, 2 ... in big-endian order, from the npt start asked for. */
	private void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.pcm", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					String range = exchange.getRequestHeaders().getFirst("TimeSeekRange.dlna.org");
					seekHeaders.add(range);
					// Parses "npt=0.500-": the text between index 4 and the dash is seconds, so
					// 0.500 gives 500 ms. That makes the first sample 500 × 8000 / 1000 = 4000 and
					// the length (8000 − 4000) × 2 = 8000 bytes.
					int startMs = range == null ? 0 : (int) (Double.parseDouble(range.substring(4, range.indexOf('-'))) * 1000);
					// The reply states the start it serves and a 1 s total, which the player
					// reports as a 1000 ms duration.
					exchange.getResponseHeaders().add("TimeSeekRange.dlna.org", "npt=" + startMs / 1000.0 + "-1.000/1.000");
					int first = startMs * RATE / 1000;
					exchange.sendResponseHeaders(200, (RATE - first) * 2L);
					OutputStream out = exchange.getResponseBody();
					// Odd-sized writes split samples across reads.
					for (int i = first; i < RATE; i++) {
						// The high byte goes first, so sample 258 is sent as 1, 2.
						out.write(new byte[] { (byte) (i >> 8), (byte) i });
						if (i % 333 == 0)
							out.flush();
					}
					out.close();
				} catch (Exception e) {
					// The handler runs on the server's thread, so a failure is only printed and
					// shows up as missing samples.
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	/**
	 * The expected track data for samples from up to, but not including, to: low byte first, so
	 * 258 becomes 2, 1.
	 */
	private static byte[] littleEndian(int from, int to) {
		byte[] b = new byte[(to - from) * 2];
		for (int i = from; i < to; i++) {
			b[(i - from) * 2] = (byte) i;
			b[(i - from) * 2 + 1] = (byte) (i >> 8);
		}
		return b;
	}

	private void waitForStatus(int status) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s.
		for (int i = 0; i < 1000 && !statuses.contains(status); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("status " + status + " in " + statuses, statuses.contains(status));
	}

	@Test
	public void playsTheStreamToTheEndAndSeeks() throws Exception {
		startServer();
		ShadowAudioTrack.addAudioDataListener(capture);
		MediaResource resource = new MediaResource("http://127.0.0.1:" + server.getAddress().getPort() + "/a.pcm", "audio/L16;rate=8000;channels=1", 0);
		PcmPlayer player = new PcmPlayer(RuntimeEnvironment.getApplication());
		final int[] prepared = { -1 };
		player.setListener(new PcmPlayer.PcmStatusListener() {
			public void onError(Exception e) {
				throw new AssertionError(e);
			}

			public void onStatusChanged(int status) {
				statuses.add(status);
			}

			public void onSeekComplete() {
				statuses.add(-1);
			}
		});
		// The 7 passed here is expected back in onPrepared.
		player.beginPlay(resource, 7, 0, new PcmPlayer.EndPlay() {
			public void onPrepared(int resumeState) {
				prepared[0] = resumeState;
			}

			public void onError(Exception e) {
				throw new AssertionError(e);
			}
		});
		// Once status 3 arrives, all 8000 samples are expected in the track, in order.
		waitForStatus(3);
		assertEquals(7, prepared[0]);
		assertEquals(1000, player.getDurationInMilliseconds());
		assertTrue(player.canSeek());
		synchronized (written) {
			assertArrayEquals(littleEndian(0, RATE), written.toByteArray());
			written.reset();
		}

		statuses.clear();
		player.seek(500);
		waitForStatus(-1);
		// A seek reports 1, then the seek completion, then 2, before the rest of the stream plays.
		assertEquals(Arrays.asList(1, -1, 2), statuses.subList(0, 3));
		waitForStatus(3);
		assertEquals(Arrays.asList(null, "npt=0.500-"), seekHeaders);
		synchronized (written) {
			// After the seek, only the second half is written: samples 4000 to 7999.
			assertArrayEquals(littleEndian(RATE / 2, RATE), written.toByteArray());
		}
		// At the end of the stream, the position equals the full duration.
		assertEquals(1000, player.getPositionInMilliseconds());
		player.close();
	}
}
