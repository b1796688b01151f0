package com.google.android.gms.ads;

/** Stand-in for the ad service's listener: the ad events MainActivity overrides. */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
