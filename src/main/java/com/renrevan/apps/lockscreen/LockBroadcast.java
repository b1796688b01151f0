package com.renrevan.apps.lockscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The lock screen. While it runs it listens for the screen going off; then, when the lock screen
 * is enabled and overlays are allowed, it draws the saved background over other apps until a tap
 * unlocks, with a short sound when the audio state is 1.
 */
public class LockBroadcast extends Service {
	View lockView;

	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLockScreen();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// ACTION_SCREEN_OFF reaches only receivers registered in code.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenOffReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void showLockScreen() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (lockView != null || !prefs.getBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, true))
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
			return;
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		lockView = new View(this);
		lockView.setBackgroundResource(MainActivity.backImagesId[prefs.getInt(MainActivity.EXTRA_BACKGROUND_IMAGE_ID,
				MainActivity.DEFAULT_SELECTED_IMAGE_ID)]);
		lockView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				windowManager.removeView(lockView);
				lockView = null;
				if (prefs.getInt(MainActivity.EXTRA_AUDIO_STATE, 1) == 1) {
					new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(
							ToneGenerator.TONE_PROP_ACK, 200);
				}
			}
		});
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		windowManager.addView(lockView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.OPAQUE));
	}
}
