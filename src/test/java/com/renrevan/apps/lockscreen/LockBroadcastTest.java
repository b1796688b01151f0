/*
 * Drives LockBroadcast under Robolectric. screenOff sends the broadcast through the application,
 * drains the main looper so the receiver runs, and then reads the overlay windows from the window
 * manager's shadow. prefs, shows and start come from MainActivityTest, so settings are written to
 * the same default preferences that the service reads.
 */
package com.renrevan.apps.lockscreen;

import static com.renrevan.apps.lockscreen.MainActivityTest.prefs;
import static com.renrevan.apps.lockscreen.MainActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LockBroadcastTest {
	@Before
	public void allowOverlays() {
		// Lets showLockScreen past its canDrawOverlays check on API M and later; the one test that
		// needs the permission withheld turns it off itself.
		ShadowSettings.setCanDrawOverlays(true);
	}

	static List<View> screenOff() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The receiver runs on the main looper, so without idling the windows would be read before
		// showLockScreen had run.
		shadowOf(Looper.getMainLooper()).idle();
		return overlays();
	}

	static List<View> overlays() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<View>();
		// Only windows of TYPE_APPLICATION_OVERLAY count, which is the type showLockScreen uses
		// from API O on.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				overlays.add(view);
		return overlays;
	}

	@Test
	public void screenOffShowsTheSavedBackgroundUntilATap() {
		// Saved index 6 is expected to draw img_7, since backImagesId is read by that index.
		prefs().edit().putInt(MainActivity.EXTRA_BACKGROUND_IMAGE_ID, 6).commit();
		MainActivity activity = MainActivityTest.start();
		Robolectric.buildService(LockBroadcast.class, shadowOf(activity).getNextStartedService()).create()
				.startCommand(0, 1);
		List<View> overlays = screenOff();
		assertEquals(1, overlays.size());
		assertTrue(shows(overlays.get(0).getBackground(), R.drawable.img_7));
		// A second screen-off adds no window while lockView is still set.
		assertEquals(1, screenOff().size());
		overlays.get(0).performClick();
		assertEquals(0, overlays().size());
		// No audio state was stored, so the default of 1 plays one tone on unlock.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void switchedOffOrWithoutOverlayPermissionShowsNothing() {
		Robolectric.buildService(LockBroadcast.class).create();
		// The service is created before the switch is stored, because the switch is read on every
		// screen-off and not at creation.
		prefs().edit().putBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, false).commit();
		assertEquals(0, screenOff().size());
		prefs().edit().putBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, true).commit();
		ShadowSettings.setCanDrawOverlays(false);
		assertEquals(0, screenOff().size());
	}

	@Test
	public void audioOffUnlocksSilently() {
		prefs().edit().putInt(MainActivity.EXTRA_AUDIO_STATE, 0).commit();
		Robolectric.buildService(LockBroadcast.class).create();
		// get(0) throws if no window was added, so this also checks that the screen still locks
		// with audio off.
		screenOff().get(0).performClick();
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
	}
}
