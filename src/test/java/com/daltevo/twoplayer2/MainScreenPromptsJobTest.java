/*
 * Drives the main screen's dialogs through Robolectric. Each test starts the activity without its
 * services, finds a dialog fragment by its fragment-manager tag, clicks one AlertDialog button,
 * and drains the main looper so the click's effects land before the assertions. The ratings test
 * checks what each answer writes to the default shared preferences and which intent it starts,
 * then checks the quit confirmation from the exit menu. The OUYA tests fake the device
 * manufacturer, and in one case a paid product, to decide which trial dialogs appear. start() must
 * run before press(), since press reads the fragment manager that start() sets.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.daltevo.common.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import tv.ouya.console.api.OuyaFacade;

/** Job 19: the ratings request, the quit confirmation and the OUYA trial and purchase, unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPromptsJobTest {
	private TwoPlayer2Activity activity;
	private FragmentManager fm;

	/**
	 * Clears the intents recorded during launch, so getNextStartedActivity later returns only what
	 * a dialog button started.
	 */
	private void start() {
		activity = TwoPlayer2ActivityTest.startWithoutServices();
		fm = activity.getSupportFragmentManager();
		shadowOf(activity).clearNextStartedActivities();
	}

	/** Presses a button of the dialog shown under tag; returns the dialog fragment. */
	private DialogFragment press(String tag, int button) {
		// The assertion's message is the tag, so a missing or hidden dialog names itself. The
		// returned fragment lets callers check isCancelable.
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
		assertTrue(tag, dialog != null && dialog.getDialog().isShowing());
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		// Idling runs whatever the button's listener posted, such as the next dialog, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void ratingsRequestAnswersAndQuitConfirm() {
		start();
		SharedPreferences prefs = Utility.getDefaultSharedPreferences(activity);
		new TwoPlayer2Activity.RatingsRequestDialogFragment().show(fm, "ratingsRequest");
		shadowOf(Looper.getMainLooper()).idle();
		// Taken just before the press, so the expected date is now plus 24 * 3600 * 1000 =
		// 86,400,000 ms, allowing 5000 ms either way for the time the press takes.
		long now = System.currentTimeMillis();
		press("ratingsRequest", AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs.getBoolean("AskedForRating", true));
		assertEquals(now + 24L * 3600 * 1000, prefs.getLong("RatingRequestDate", 0), 5000);

		new TwoPlayer2Activity.RatingsRequestDialogFragment().show(fm, "ratingsRequest");
		shadowOf(Looper.getMainLooper()).idle();
		// Declining marks the request as answered, but no store intent may be started.
		press("ratingsRequest", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("AskedForRating", false));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Resets the flag so the positive answer can be seen setting it again.
		prefs.edit().putBoolean("AskedForRating", false).commit();
		new TwoPlayer2Activity.RatingsRequestDialogFragment().show(fm, "ratingsRequest");
		shadowOf(Looper.getMainLooper()).idle();
		press("ratingsRequest", AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("AskedForRating", false));
		// Accepting opens the store page for the app's own package through an ACTION_VIEW intent.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.daltevo.twoplayer2", store.getDataString());

		// The exit menu item shows the "quit" dialog. Cancelling keeps the activity alive;
		// confirming finishes it.
		shadowOf(activity).clickMenuItem(R.id.exit_menu);
		shadowOf(Looper.getMainLooper()).idle();
		press("quit", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(R.id.exit_menu);
		shadowOf(Looper.getMainLooper()).idle();
		press("quit", AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ouyaTrialAndUnpaidPurchase() {
		// Set before start(), so the activity is launched as on that hardware.
		ShadowBuild.setManufacturer("OUYA");
		start();
		// On OUYA hardware the console's store decides, not the licence check.
		assertNull(fm.findFragmentByTag("licenseDialog"));
		// A nonzero stamp shows that the first launch recorded when the trial began.
		assertTrue(Utility.getDefaultSharedPreferences(activity).getLong("OuyaTrialStart", 0) != 0);
		// Buying from the trial dialog fails without a payment and shows ouyaPurchaseFailed.
		// During the trial that dialog is cancelable, and its OK leads back to the trial dialog,
		// whose negative button lets play go on.
		press("ouyaTrial", AlertDialog.BUTTON_POSITIVE);
		DialogFragment failed = press("ouyaPurchaseFailed", AlertDialog.BUTTON_POSITIVE);
		assertTrue(failed.isCancelable());
		press("ouyaTrial", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// Eight days on, the trial is over: buy (which fails, unpaid) or leave.
		Utility.getDefaultSharedPreferences(activity).edit()
				.putLong("OuyaTrialStart", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		// With the trial stamped eight days back (8 * 24 * 3600 * 1000 = 691,200,000 ms),
		// rerunning the check shows ouyaTrialComplete. Neither it nor the purchase failure can be
		// cancelled, and its negative button finishes the activity.
		activity.startOuyaLicenseCheck();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment over = press("ouyaTrialComplete", AlertDialog.BUTTON_POSITIVE);
		assertFalse(over.isCancelable());
		assertFalse(press("ouyaPurchaseFailed", AlertDialog.BUTTON_POSITIVE).isCancelable());
		press("ouyaTrialComplete", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ouyaReceiptEndsTrial() {
		ShadowBuild.setManufacturer("OUYA");
		// A static setting on the facade, so the finally block clears it to null; otherwise later
		// tests would see a receipt.
		OuyaFacade.setPaidProductForTest("twoplayer_license");
		try {
			// The trial is stamped as long expired before launch, so only the paid product can
			// explain why neither trial dialog is shown.
			Utility.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putLong("OuyaTrialStart", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
			start();
			assertNull(fm.findFragmentByTag("ouyaTrialComplete"));
			assertNull(fm.findFragmentByTag("ouyaTrial"));
		} finally {
			OuyaFacade.setPaidProductForTest(null);
		}
	}
}
