/*
 * Checks the main screen opened from the launcher. Its two ad banners start hidden, because the
 * stub ad views report no ad once attached, and then follow each ad callback. Back finishes the
 * screen, and a new screen gets an interstitial of its own. assertBannersFollowTheirAds is shared
 * with PrefsActivityTest, whose screen hosts the same two banners.
 */
package it.rallerel.android.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.millennialmedia.android.MMAdView;
import com.mobfox.sdk.BannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Checks that both banners of a screen show when an ad arrives and hide when none does. */
	static void assertBannersFollowTheirAds(Activity screen) {
		View banner = screen.findViewById(R.id.mmadview);
		View mobFox = screen.findViewById(R.id.mobFoxView);
		// Idling delivers the results of the no-ad callbacks the stubs fired on attach, so GONE is
		// checked only after they apply.
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, mobFox.getVisibility());

		// The listener the screen registered is read from the stub's private field, so the test
		// can fire callbacks the stub never sends, such as adReceived.
		MMAdView.Listener ads = ReflectionHelpers.getField(banner, "listener");
		ads.adReceived((MMAdView) banner);
		// The Millennial callbacks take effect only after the main looper runs, so each check
		// idles first. The MobFox callbacks below are checked at once.
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		ads.adFailed((MMAdView) banner);
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());

		BannerListener mobFoxAds = ReflectionHelpers.getField(mobFox, "bannerListener");
		mobFoxAds.bannerLoadSucceeded();
		assertEquals(View.VISIBLE, mobFox.getVisibility());
		mobFoxAds.noAdFound();
		assertEquals(View.GONE, mobFox.getVisibility());
	}

	@Test
	public void launcherOpensTheMainScreenWithItsBannersHiddenBackFinishesItAndTheNextOneUsesItsOwnAds() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(GDriveMainActivity.class.getName(), launch.getComponent().getClassName());
		GDriveMainActivity screen = Robolectric.buildActivity(GDriveMainActivity.class, launch).setup().get();

		assertBannersFollowTheirAds(screen);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		GDriveMainActivity next = Robolectric.buildActivity(GDriveMainActivity.class, launch).setup().get();
		// The interstitial view of a fresh screen must have that screen as its context, not the
		// finished one.
		assertSame(next, next.interAdView.getContext());
	}
}
