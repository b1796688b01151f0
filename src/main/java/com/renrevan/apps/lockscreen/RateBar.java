/*
 * Shows a one-time five-star rating dialog, controlled by a launch counter stored under open.count
 * in default SharedPreferences. show() is called on a back press and returns true only when the
 * counter is 0 and a network is connected, after building the dialog and bumping the counter.
 * Otherwise it returns false, bumping the counter except when offline with the counter at 0. The
 * shared star listener records the tapped star in rate and repaints the bar, and the positive
 * button reads rate to decide what follows.
 */
package com.renrevan.apps.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RateBar {
	private static String OPEN_COUNT="open.count";
	private Activity activity;
	/**
	 * Filled in order by show, so stars.get(i - 1) is the star with id i.
	 */
	private List<ImageView> stars=new ArrayList<ImageView>();
	public RateBar (Activity activity) {
		this.activity = activity;
	}
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Star count picked by the user, from 1 to 5; 0 means none has been picked yet.
	 */
	private int rate=0;
	
	public boolean show () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		if (sp.getInt(OPEN_COUNT, 0) == 0) {
			// When offline, the counter stays at 0, so the next call tries again.
			if (isOnline(activity)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.rateTitle));
				AbsoluteLayout barLayout = new AbsoluteLayout(activity);
				int starSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources()
						.getDisplayMetrics());
				// Stars get ids 1 to 5 and sit side by side at x = (i - 1) × starSize; at 45 dp
				// and density 2 each is 90 px wide, with the third at x = 180.
				for (int i = 1; i <= 5; i++) {
					ImageView star = new ImageView(activity);
					star.setBackgroundResource(R.drawable.star_no);
					star.setId(i);
					star.setOnClickListener(listener);
					stars.add(star);
					barLayout.addView(star, new AbsoluteLayout.LayoutParams(starSize, starSize, (i - 1) * starSize, 0));
				}
				LinearLayout l = new LinearLayout(activity);
				l.addView(barLayout);
				l.setGravity(Gravity.CENTER);

				builder.setView(l);
				// The listeners are null here because the positive button gets its own listener
				// after show(). That replaces the builder's auto-dismiss, so a press with no star
				// chosen leaves the dialog open.
				builder.setPositiveButton(activity.getResources().getString(R.string.rate), null);
				builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

				final AlertDialog alert = builder.create();
				alert.setCancelable(false);
				alert.show();

				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (rate != 0) {
							// One or two stars just close the dialog, while three or more lead to
							// a thanks dialog offering the store page.
							if (rate <= 2) {
								alert.dismiss();
							} else {
								alert.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setCancelable(false);
								builder.setTitle(activity.getResources().getString(R.string.thanks));
								builder.setMessage(activity.getResources().getString(R.string.rateTitlePlayStore));
								builder.setNegativeButton("Cancel", null);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
										// The market: URI needs a store app, and without one the
										// web page for the same package is opened instead.
										try {
											activity.startActivity(goToMarket);
										} catch (ActivityNotFoundException e) {
											activity.startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id="
															+ activity.getPackageName())));
										}

									}
								});
								builder.show();
							}
						}
					}
				});
				// The counter is bumped only once the dialog is up, so later calls go to the else
				// branch and return false.
				SharedPreferences.Editor ed = sp.edit();
				ed.putInt(OPEN_COUNT, sp.getInt(OPEN_COUNT, 0) + 1);
				ed.commit();
				return true;
			}else {
				return false;
			}
		}else{
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(OPEN_COUNT, sp.getInt(OPEN_COUNT, 0) + 1);
			ed.commit();
			return false;
		}
	}
	/**
	 * Uses the star's id as the rating: tapping star 3 sets rate to 3, fills stars 1 to 3 and
	 * empties 4 and 5.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			rate = v.getId();
			for (int i = 1; i <= 5; i++) {
				if (i <= v.getId())
					stars.get(i - 1).setBackgroundResource(R.drawable.star);
				else
					stars.get(i - 1).setBackgroundResource(R.drawable.star_no);

			}
		}
	};
}
