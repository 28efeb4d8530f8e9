package com.daltevo.twoplayer2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevo.host.MediaStoreProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A user at the screen, for the library job tests: taps shown texts, waits for the app. */
class LibraryScreen {
	/** A library of one album, "Road", with "Song 1".."Song n" (untagged files) under dir. */
	static MediaStoreProvider library(File dir, int songs) throws Exception {
		File road = new File(dir, "Road");
		road.mkdirs();
		for (int i = 1; i <= songs; i++)
			Files.write(new File(road, "Song " + i + ".mp3").toPath(), new byte[100]);
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		media.scan(dir);
		return media;
	}

	/** Runs the main thread in step with real time until cond holds, for at most 20 s. */
	static void until(String what, BooleanSupplier cond) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (long last = System.nanoTime(), end = last + 20000000000L; !cond.getAsBoolean() && last < end; ) {
			Thread.sleep(10);
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
		assertTrue(what, cond.getAsBoolean());
	}

	/** The shown list row or button with the text (breadcrumbs and titles are not taps here). */
	static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && (v instanceof Button || row(v) != null))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Scrolls a list to the setting titled text, whose row may be below the screen; returns false. */
	private static boolean scrollTo(View v, String text) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof Preference && text.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle())))
					list.setSelection(i);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				scrollTo(((ViewGroup) v).getChildAt(i), text);
		}
		return false;
	}

	static View row(View v) {
		for (; v.getParent() instanceof View; v = (View) v.getParent())
			if (v.getParent() instanceof AdapterView)
				return v;
		return null;
	}

	/** Taps (or long-presses) the text where the user sees it: a list row through its list. */
	static void tap(View root, final String text, boolean longPress) throws InterruptedException {
		final View[] v = new View[1];
		until("shown: " + text, () -> (v[0] = find(root, text)) != null || scrollTo(root, text));
		View row = row(v[0]);
		if (row == null) {
			v[0].performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			if (longPress)
				list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
			else
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity activity, String text) throws InterruptedException {
		tap(activity.getWindow().getDecorView(), text, false);
	}

	static void longPress(Activity activity, String text) throws InterruptedException {
		tap(activity.getWindow().getDecorView(), text, true);
	}

	/** Taps a text in the dialog the activity shows under tag. */
	static void tapInDialog(final FragmentActivity activity, final String tag, String text) throws InterruptedException {
		until("dialog " + tag, () -> dialog(activity, tag) != null);
		tap(dialog(activity, tag), text, false);
	}

	static View dialog(FragmentActivity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
	}
}
