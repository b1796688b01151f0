/*
 * Checks the rating dialog that the first back press raises. askOnBack presses back and expects
 * the activity to stay open with a dialog up. click and rate press dialog buttons and drain the
 * main looper so that what they post has run. The star views are found by the ids 1 to 5. The
 * overlay permission is granted before start, so the permission dialog never becomes the latest
 * dialog.
 */
package com.renrevan.apps.lockscreen;

import static com.renrevan.apps.lockscreen.MainActivityTest.shows;
import static com.renrevan.apps.lockscreen.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RateBarTest {
	MainActivity activity;

	@Before
	public void startWithOverlayPermission() {
		ShadowSettings.setCanDrawOverlays(true);
		activity = start();
	}

	AlertDialog askOnBack() {
		activity.onBackPressed();
		// The first back asks for a rating instead of finishing the activity.
		assertFalse(activity.isFinishing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void rate(AlertDialog dialog, int stars) {
		dialog.findViewById(stars).performClick();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void firstBackAsksAndAGoodRatingOpensTheStore() {
		AlertDialog dialog = askOnBack();
		// Four stars fill ids 1 to 4 with the star drawable and leave id 5 unfilled.
		dialog.findViewById(4).performClick();
		for (int i = 1; i <= 5; i++)
			assertEquals(i <= 4, shows(dialog.findViewById(i).getBackground(), R.drawable.star));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.thanks), shadowOf(thanks).getTitle());
		click(thanks, AlertDialog.BUTTON_POSITIVE);
		// checkActivities is off in this test, so the market intent is recorded even though no app
		// resolves it.
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity)
				.getNextStartedActivity().getData());
	}

	@Test
	public void storeFallsBackToTheWebPageWithoutAMarketApp() {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
				+ activity.getPackageName()));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Only the web intent resolves, and with checkActivities on, starting an unresolved intent
		// throws. The market intent therefore fails and the web page is expected instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		rate(askOnBack(), 5);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void rateWithoutAStarKeepsTheDialogAndALowRatingJustCloses() {
		AlertDialog dialog = askOnBack();
		// Without a star chosen, the positive button leaves the dialog showing.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
		rate(dialog, 2);
		assertFalse(dialog.isShowing());
		// A two-star rating closes the dialog with no thanks dialog, because the latest dialog is
		// still this one.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineBackClosesAndTheNextBackAsksAgain() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, back finishes at once and asks nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The offline back did not use up the ask, so a new RateBar still shows once the network
		// is back.
		assertTrue(new RateBar(activity).show());
	}

	@Test
	public void laterBacksJustClose() {
		askOnBack();
		// After one ask, each later back just finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
