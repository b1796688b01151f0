/*
 * Shows a settings screen that toggles the lock.screen.show preference, toggles an audio flag and
 * picks one of eight background images, storing each choice in default SharedPreferences under the
 * EXTRA_* keys. onCreate restores the saved values, builds the thumbnail strip, starts
 * LockBroadcast and loads an interstitial ad. On Android M and later without overlay permission,
 * it also prompts for that permission and starts a thread that blinks a warning icon through the
 * handler. A thumbnail tap only previews the image and records its index in oldSelectedId, and
 * setWallpaper is what saves that index. Back presses go through RateBar first.
 */
package com.renrevan.apps.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

public class MainActivity extends Activity {
	/**
	 * Preference keys: a boolean for whether the lock screen shows (default true), the saved
	 * background index into backImagesId, and an audio flag stored as 1 for on and 0 for off
	 * (default 1).
	 */
	public static String EXTRA_LOCK_SCREEN_SHOW = "lock.screen.show";
	public static String EXTRA_BACKGROUND_IMAGE_ID = "background.image.id";
	public static String EXTRA_AUDIO_STATE = "audio.state";

	LinearLayout activityMainLayout;
	LinearLayout backImagesLayout;
	MyScrollView backImagesScroll;

	/**
	 * An index into backImagesId, not a drawable id, so 1 selects the second image.
	 */
	public static int DEFAULT_SELECTED_IMAGE_ID = 1;

	/**
	 * Parallel arrays: position i in backImagesSelectedId is the highlighted version of the image
	 * at position i here, and that position is also the thumbnail's view id.
	 */
	public static int[] backImagesId = { R.drawable.img_1, R.drawable.img_2, R.drawable.img_3, R.drawable.img_4,
			R.drawable.img_5, R.drawable.img_6, R.drawable.img_7, R.drawable.img_8 };

	public static int[] backImagesSelectedId = { R.drawable.img_1_selected, R.drawable.img_2_selected,
			R.drawable.img_3_selected, R.drawable.img_4_selected, R.drawable.img_5_selected, R.drawable.img_6_selected,
			R.drawable.img_7_selected, R.drawable.img_8_selected };

	/**
	 * Indexed by the stored audio state, so 0 gives audio_off and 1 gives audio_on.
	 */
	public static int[] audioImage = { R.drawable.audio_off, R.drawable.audio_on };
	/**
	 * Index of the thumbnail currently previewed; only setWallpaper writes it to preferences.
	 */
	int oldSelectedId = DEFAULT_SELECTED_IMAGE_ID;
	boolean onbackpressed = false;

	public final static int OVERLAY_REQUEST_CODE = 123;
	public final static int HANDLER_LOAD_ADS = 219;
	public final static int HANDLER_OVERLAY_WARNING_MAKE_INVISIBLE = 220;
	public final static int HANDLER_OVERLAY_WARNING_MAKE_VISIBLE = 221;
	boolean isOverlayWarningVisible = false;
	/**
	 * Created during field initialisation on the main thread, so it handles messages there, and
	 * the blinking thread posts to it instead of touching views itself. Returning false leaves the
	 * message marked as not handled.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_OVERLAY_WARNING_MAKE_INVISIBLE:
				((ImageView) findViewById(R.id.overlayWarning)).setImageResource(0);
				break;
			case HANDLER_OVERLAY_WARNING_MAKE_VISIBLE:
				((ImageView) findViewById(R.id.overlayWarning)).setImageResource(R.drawable.warning_icon);
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i("tags", Locale.getDefault().getISO3Country() + "   country");
		Log.i("tags", Locale.getDefault().getISO3Language() + "   country");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// While the permission is missing, tapping the warning icon reopens the dialog, and
			// the dialog is also shown once right away.
			if (!Settings.canDrawOverlays(this)) {
				findViewById(R.id.overlayWarning).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showOverlayPermissionDialog();
					}
				});
				showOverlayPermissionDialog();
				// Blink the warning icon while the overlay permission is missing
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each 500 ms tick flips the icon. It is hidden on one tick and shown on
						// the next only while the permission is still missing, so after the
						// permission is granted it stays hidden from the next hide onward. The
						// thread ends once the activity is destroyed.
						while (!isDestroyed()) {
							if (isOverlayWarningVisible) {
								isOverlayWarningVisible = false;
								handler.sendEmptyMessage(HANDLER_OVERLAY_WARNING_MAKE_INVISIBLE);

							} else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (!Settings.canDrawOverlays(MainActivity.this)) {
										handler.sendEmptyMessage(HANDLER_OVERLAY_WARNING_MAKE_VISIBLE);
										isOverlayWarningVisible = true;
									}
								}
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		final AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		// After each close, the same request is loaded again so that an ad is ready for the next
		// setWallpaper call.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				interstitial.loadAd(adRequest);
			}
		});

		startService(new Intent(getBaseContext(), LockBroadcast.class));

		int width = getWindowManager().getDefaultDisplay().getWidth();

		activityMainLayout = findViewById(R.id.activityMainLayout);
		backImagesLayout = findViewById(R.id.backImagesLayout);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ImageButton audioButton = findViewById(R.id.audioButton);
		// A stored 1 (the default) shows audio_on, and a stored 0 shows audio_off.
		audioButton.setBackgroundResource(audioImage[prefs.getInt(EXTRA_AUDIO_STATE, 1)]);
		audioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the stored value between 1 and 0, committing synchronously before swapping
				// the icon.
				if (prefs.getInt(EXTRA_AUDIO_STATE, 1) == 1) {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt(EXTRA_AUDIO_STATE, 0);
					ed.commit();
					view.setBackgroundResource(R.drawable.audio_off);
				} else {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt(EXTRA_AUDIO_STATE, 1);
					ed.commit();
					view.setBackgroundResource(R.drawable.audio_on);
				}
			}
		});

		Switch enableSwitch = findViewById(R.id.enableCheckBox);
		// The listener is attached before setChecked below, so restoring the saved state can
		// trigger it and write the same value back.
		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor ed = preferences.edit();
				ed.putBoolean(EXTRA_LOCK_SCREEN_SHOW, isChecked);
				ed.commit();
			}
		});

		boolean isChecked = prefs.getBoolean(EXTRA_LOCK_SCREEN_SHOW, true);
		enableSwitch.setChecked(isChecked);

		// The saved index picks the screen background; with nothing saved, index 1 shows img_2.
		activityMainLayout.setBackgroundResource(backImagesId[prefs.getInt(EXTRA_BACKGROUND_IMAGE_ID,
				DEFAULT_SELECTED_IMAGE_ID)]);
		int selectedBackImageId = prefs.getInt(EXTRA_BACKGROUND_IMAGE_ID, DEFAULT_SELECTED_IMAGE_ID);
		oldSelectedId = selectedBackImageId;

		for (int i = 0; i < backImagesId.length; i++) {
			ImageView backImage = new ImageView(this);
			// The view id equals the array index, which the click listener and setWallpaper rely
			// on to find a thumbnail and map it back to its images.
			backImage.setId(i);
			backImage.setOnClickListener(backImageClickListener);
			backImage.setImageResource(backImagesId[i]);
			backImage.setScaleType(ImageView.ScaleType.FIT_XY);
			if (i == selectedBackImageId) {
				backImage.setBackgroundResource(R.drawable.img_border);
				backImage.setImageResource(backImagesSelectedId[i]);
			}
			backImagesLayout.addView(backImage, (int) getResources().getDimension(R.dimen.back_img_width),
					(int) getResources().getDimension(R.dimen.back_img_height));
		}
		backImagesScroll = findViewById(R.id.backImagesScroll);
		float imgWidth = getResources().getDimension(R.dimen.back_img_width);
		// getDimension returns pixels. If the thumbnails are wider than the screen, for example 8
		// × 150 px = 1200 px on a 1080 px screen, the strip is given full width with left gravity.
		if (width < backImagesId.length * imgWidth) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT;
			backImagesLayout.setLayoutParams(params);
		}

	}

	View.OnClickListener backImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resets the previously previewed thumbnail: its border background is replaced by its
			// plain image, and its size is set back to the thumbnail dimensions.
			backImagesLayout.findViewById(oldSelectedId).setBackgroundResource(0);
			backImagesLayout.findViewById(oldSelectedId)
					.setBackgroundResource(backImagesId[oldSelectedId]);
			backImagesLayout.findViewById(oldSelectedId).setLayoutParams(new LinearLayout.LayoutParams(
					(int) getResources().getDimension(R.dimen.back_img_width), (int) getResources().getDimension(
							R.dimen.back_img_height)));
			// The tapped view's id is its index, so it chooses the preview background and becomes
			// the new oldSelectedId; nothing is saved here.
			activityMainLayout.setBackgroundResource(backImagesId[v.getId()]);
			oldSelectedId = v.getId();
			v.setBackgroundResource(R.drawable.img_border);
			backImagesScroll.setScrollXY(backImagesScroll.getScrollX());
		}
	};

	public void openPrivacy(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy/")));
	}

	/**
	 * The OK button opens the system overlay-permission screen for this package unless permission
	 * was granted meanwhile. The result comes back to onActivityResult with OVERLAY_REQUEST_CODE.
	 */
	public void showOverlayPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.overlay_permission));
		builder.setMessage(getResources().getString(R.string.overlay_permission_message));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(MainActivity.this)) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, OVERLAY_REQUEST_CODE);
					}
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// RateBar.show returns true when it has put up its rating dialog, and only otherwise does
		// the default back handling finish the activity.
		RateBar rb = new RateBar(this);
		if (!rb.show()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OVERLAY_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {

				}
			}
		}
	}

	private InterstitialAd interstitial;

	/**
	 * Shows the interstitial if one is loaded, or else requests one unless a load is already under
	 * way; in both cases it goes on to save the choice.
	 */
	public void setWallpaper(View v) {
		if (interstitial.isLoaded()) {
			interstitial.show();
		} else {
			if (!interstitial.isLoading()) {
				interstitial.loadAd(new AdRequest.Builder().build());
			}
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = preferences.edit();
		// Saves the previewed index, then gives only that thumbnail its selected image and
		// restores the plain image on all the others.
		ed.putInt(EXTRA_BACKGROUND_IMAGE_ID, oldSelectedId);
		ed.commit();
		for (int i = 0; i < backImagesId.length; i++) {
			if (i != oldSelectedId)
				((ImageView) findViewById(i)).setImageResource(backImagesId[i]);
			else
				((ImageView) findViewById(i)).setImageResource(backImagesSelectedId[i]);
		}
	}
}
