/*
 * Stand-in for the MobFox banner view, which no registry serves: only the calls the app makes.
 * No ad network is reachable, so a banner, once it is shown, tells its listener that no ad came.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobFoxView extends View {

	private BannerListener bannerListener;

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBannerListener(BannerListener bannerListener) {
		this.bannerListener = bannerListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (bannerListener != null) {
			bannerListener.noAdFound();
		}
	}
}
