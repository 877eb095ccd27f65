/*
 * Stand-in for the Millennial Media ad view, which no registry serves: only the calls the app
 * makes. No ad network is reachable, so a banner, once it is shown, and an interstitial on
 * callForAd() tell their listener that no ad came.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

public class MMAdView extends View {

	/** Hears whether an ad arrived. */
	public interface Listener {
		void adReceived(MMAdView adview);

		void adFailed(MMAdView adview);
	}

	private Listener listener;

	/** A banner from a layout. */
	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** An ad built in code, such as an interstitial. */
	public MMAdView(Context context, String apid, String adType, boolean testMode,
			Map<String, String> metadata) {
		super(context);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Asks for an ad; none can come. */
	public void callForAd() {
		if (listener != null) {
			listener.adFailed(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		callForAd();
	}
}
