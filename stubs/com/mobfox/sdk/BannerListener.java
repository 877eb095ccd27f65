/*
 * Stand-in for the MobFox ad SDK's banner listener, which no registry serves: the calls the app
 * implements.
 */
package com.mobfox.sdk;

public interface BannerListener {

	void bannerLoadSucceeded();

	void bannerLoadFailed(RequestException e);

	void noAdFound();

	void adClicked();
}
