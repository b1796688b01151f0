/*
 * Checks MainActivity under Robolectric through its views, its stored preferences, and the intents
 * and dialogs it starts. The static helpers are shared with LockBroadcastTest and RateBarTest.
 * prefs reads the default preferences that the activity and the service both use, start runs the
 * whole setup lifecycle, and shows matches a drawable to a resource. Tests about the overlay
 * warning sleep and then idle the main looper, because the warning blinks from a separate thread
 * that the activity owns.
 */
package com.renrevan.apps.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static MainActivity start() {
		// setup runs create, start, post-create, resume and visible, so views, dialogs and the
		// started service intent exist when it returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Drawables loaded from the same resource share one ConstantState, so comparing it identifies
	 * the resource without comparing pixels; a null drawable never matches.
	 */
	static boolean shows(Drawable drawable, int res) {
		return drawable != null
				&& drawable.getConstantState() == RuntimeEnvironment.getApplication().getDrawable(res).getConstantState();
	}

	/**
	 * Child i of backImagesLayout is taken as thumbnail i, so the children must stay in the order
	 * of the image arrays.
	 */
	static ImageView thumbnail(Activity activity, int i) {
		return (ImageView) ((ViewGroup) activity.findViewById(R.id.backImagesLayout)).getChildAt(i);
	}

	/**
	 * Takes the first view whose text matches the string; it throws IndexOutOfBoundsException when
	 * none does.
	 */
	static View button(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
				View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/**
	 * Counts live threads whose stack names a nested or anonymous class of MainActivity, which is
	 * the class name plus a dollar sign; callers compare two counts and never expect a fixed
	 * number.
	 */
	static int blinkThreads() {
		int running = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (Arrays.toString(stack).contains(MainActivity.class.getName() + "$"))
				running++;
		return running;
	}

	static InterstitialAd ad(MainActivity activity) {
		// Reads the private interstitial field by reflection, because the activity offers no
		// getter for it.
		return ReflectionHelpers.getField(activity, "interstitial");
	}

	@Test
	public void opensWithTheSavedSettings() {
		// All three settings get non-default values, so each check below fails if the activity
		// fell back to defaults.
		prefs().edit().putInt(MainActivity.EXTRA_BACKGROUND_IMAGE_ID, 3).putInt(MainActivity.EXTRA_AUDIO_STATE, 0)
				.putBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, false).commit();
		MainActivity activity = start();
		assertTrue(shows(activity.findViewById(R.id.activityMainLayout).getBackground(), R.drawable.img_4));
		// There are eight thumbnails, and only index 3 shows its selected image and the border.
		assertEquals(8, ((ViewGroup) activity.findViewById(R.id.backImagesLayout)).getChildCount());
		for (int i = 0; i < 8; i++) {
			assertEquals(i == 3, shows(thumbnail(activity, i).getDrawable(), MainActivity.backImagesSelectedId[i]));
			assertEquals(i == 3, shows(thumbnail(activity, i).getBackground(), R.drawable.img_border));
		}
		assertFalse(((Switch) activity.findViewById(R.id.enableCheckBox)).isChecked());
		assertTrue(shows(activity.findViewById(R.id.audioButton).getBackground(), R.drawable.audio_off));
		// The activity starts LockBroadcast on launch, and LockBroadcastTest builds its service
		// from this same intent.
		assertEquals(LockBroadcast.class.getName(), shadowOf(activity).getNextStartedService().getComponent()
				.getClassName());
		// The load posted during start is expected to have run by the time setup returns.
		assertTrue(ad(activity).isLoaded());
	}

	@Test
	public void asksForTheOverlayPermissionAndBlinksTheWarning() throws Exception {
		// The controller is kept so that the activity can be destroyed at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The permission is not granted in this test, so the activity asks for it with a dialog on
		// start.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.overlay_permission), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		// The settings screen is opened for this package only, and its result returns under
		// OVERLAY_REQUEST_CODE.
		assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
		assertEquals(MainActivity.OVERLAY_REQUEST_CODE, request.requestCode);

		ImageView warning = (ImageView) activity.findViewById(R.id.overlayWarning);
		boolean shown = false, hiddenAgain = false;
		// Polls up to 40 times at 100 ms, about four seconds, until the icon has appeared and then
		// cleared; each idle runs whatever the blink thread posted in the meantime.
		for (int i = 0; i < 40 && !hiddenAgain; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			shown |= shows(warning.getDrawable(), R.drawable.warning_icon);
			hiddenAgain = shown && warning.getDrawable() == null;
		}
		assertTrue(hiddenAgain);
		// Tapping the warning opens a fresh permission dialog instead of showing the first one
		// again.
		warning.performClick();
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The blink thread ends with the activity.
		int running = blinkThreads();
		controller.destroy();
		// The sleep gives the thread a second to notice the destroy and exit before the recount.
		Thread.sleep(1000);
		assertEquals(running - 1, blinkThreads());
	}

	@Test
	public void withTheOverlayPermissionNeitherDialogNorWarning() throws Exception {
		// With the permission granted, neither the dialog nor the warning icon should appear, even
		// after 600 ms of possible blinking.
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = start();
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(((ImageView) activity.findViewById(R.id.overlayWarning)).getDrawable());
	}

	@Test
	public void audioButtonTogglesTheAudioState() {
		View audio = start().findViewById(R.id.audioButton);
		// Audio starts at the default of 1, so the first tap stores 0 and the second stores 1;
		// reading with -1 as the default proves that a value was written.
		audio.performClick();
		assertEquals(0, prefs().getInt(MainActivity.EXTRA_AUDIO_STATE, -1));
		assertTrue(shows(audio.getBackground(), R.drawable.audio_off));
		audio.performClick();
		assertEquals(1, prefs().getInt(MainActivity.EXTRA_AUDIO_STATE, -1));
		assertTrue(shows(audio.getBackground(), R.drawable.audio_on));
	}

	@Test
	public void enableSwitchStoresTheLockScreenShow() {
		Switch enable = (Switch) start().findViewById(R.id.enableCheckBox);
		// Checked with nothing stored, which matches the true default that LockBroadcast also
		// uses; each tap then writes the new state.
		assertTrue(enable.isChecked());
		enable.performClick();
		assertFalse(prefs().getBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, true));
		enable.performClick();
		assertTrue(prefs().getBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, false));
	}

	@Test
	public void thumbnailTapPreviewsWithoutSaving() {
		MainActivity activity = start();
		thumbnail(activity, 5).performClick();
		assertTrue(shows(activity.findViewById(R.id.activityMainLayout).getBackground(), R.drawable.img_6));
		assertTrue(shows(thumbnail(activity, 5).getBackground(), R.drawable.img_border));
		assertFalse(shows(thumbnail(activity, 1).getBackground(), R.drawable.img_border));
		// The tap only previews the image: contains shows that no background key has been written
		// yet.
		assertFalse(prefs().contains(MainActivity.EXTRA_BACKGROUND_IMAGE_ID));
	}

	@Test
	public void setWallpaperSavesTheSelectionAndShowsTheAd() {
		MainActivity activity = start();
		thumbnail(activity, 5).performClick();
		button(activity, R.string.set_wallpaper).performClick();
		// Set wallpaper stores the previewed index 5 and moves the selected image to thumbnail 5.
		// Showing the ad loaded at start clears its loaded flag.
		assertEquals(5, prefs().getInt(MainActivity.EXTRA_BACKGROUND_IMAGE_ID, -1));
		for (int i = 0; i < 8; i++)
			assertTrue(shows(thumbnail(activity, i).getDrawable(),
					i == 5 ? MainActivity.backImagesSelectedId[i] : MainActivity.backImagesId[i]));
		assertFalse(ad(activity).isLoaded());
	}

	@Test
	public void setWallpaperLoadsAnAdWhenNoneIsReady() {
		MainActivity activity = start();
		View setWallpaper = button(activity, R.string.set_wallpaper);
		setWallpaper.performClick();
		// show clears loaded, and its posted close has not run because the looper is not idled, so
		// nothing is loading yet.
		assertFalse(ad(activity).isLoading());
		setWallpaper.performClick();
		// With no ad ready, the second press starts a load instead of showing an ad.
		assertTrue(ad(activity).isLoading());
		// Closing the shown ad loads the next one.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ad(activity).isLoaded());
	}

	@Test
	public void privacyButtonOpensThePolicyPage() {
		MainActivity activity = start();
		button(activity, R.string.privacy).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the https scheme is checked, so the page address can change without breaking the
		// test.
		assertTrue(intent.getDataString().startsWith("https://"));
	}
}
