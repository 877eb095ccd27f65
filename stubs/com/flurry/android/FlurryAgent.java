/*
 * Stand-in for the Flurry analytics SDK, which no registry serves: only the calls the app makes.
 * A session is opened and closed, and nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
