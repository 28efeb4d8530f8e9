/*
 * Exercises the media cache database on a Robolectric application context. A device string is
 * mapped to a numeric ID, and byte arrays are stored under that ID, a long key, and a width and
 * height. The test then reads them back, replaces one, and drops them.
 */
package com.daltevo.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheDatabaseTest {
	@Test
	public void storesFindsReplacesAndInvalidatesAnEntry() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = new File(context.getCacheDir(), "mediacache").getAbsolutePath();
		MediaCacheDatabase db = new MediaCacheDatabase(context, path, true);
		long device = db.getDeviceID("uuid:device-1");
		// Asking again for the same device string must give the same ID, or entries stored under
		// it could not be found later.
		assertEquals(device, db.getDeviceID("uuid:device-1"));
		assertNull(db.getCacheItem(device, 42L, 64, 64));

		db.putCacheItem(device, 42L, new byte[] { 1, 2, 3 }, 64, 64);
		// Another size under the same key is a separate entry, so the 64 by 64 bytes read next are
		// still the first ones.
		db.putCacheItem(device, 42L, new byte[] { 9 }, 32, 32);
		assertArrayEquals(new byte[] { 1, 2, 3 }, db.getCacheItem(device, 42L, 64, 64));

		// The same device, key and size again replaces the stored data.
		db.putCacheItem(device, 42L, new byte[] { 4 }, 64, 64);
		assertArrayEquals(new byte[] { 4 }, db.getCacheItem(device, 42L, 64, 64));
		assertArrayEquals(new byte[] { 9 }, db.getCacheItem(device, 42L, 32, 32));

		// Invalidation takes only the device and the key, yet the 32 by 32 entry checked next is
		// gone as well.
		db.invalidateCacheItem(device, 42L);
		assertNull(db.getCacheItem(device, 42L, 32, 32));
		db.close();
	}
}
