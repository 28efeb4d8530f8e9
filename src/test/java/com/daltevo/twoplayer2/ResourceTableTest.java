/*
 * Checks, in both directions, that each field of the committed R class matches the resource table
 * Robolectric loads. A field's id must equal the id looked up by its name, and the entry name of
 * its id must map back to the field name. Names that don't resolve are skipped, and the final
 * count guards against everything being skipped.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The resource table that aapt builds must give every resource the id that the committed R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {
	@Test
	public void everyResourceResolvesToItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// Styleable fields include int arrays, which getInt cannot read.
			if (type.getSimpleName().equals("styleable"))
				continue;
			for (Field f : type.getFields()) {
				int rId = f.getInt(null);
				String name = f.getName();
				int byName = res.getIdentifier(name, type.getSimpleName(), pkg);
				// A resource name with dots becomes a field name with underscores, so an
				// unresolved name is retried with dots.
				if (byName == 0)
					byName = res.getIdentifier(name.replace('_', '.'), type.getSimpleName(), pkg);
				if (byName == 0)
					continue;
				assertEquals(type.getSimpleName() + "/" + name, rId, byName);
				assertEquals(name, res.getResourceEntryName(rId).replace('.', '_'));
				checked++;
			}
		}
		assertTrue("no resource resolved", checked > 0);
	}
}
