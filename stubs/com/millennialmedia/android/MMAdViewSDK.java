/*
 * Stand-in for the Millennial Media ad SDK's settings, which no registry serves: only what the
 * app sets.
 */
package com.millennialmedia.android;

public final class MMAdViewSDK {

	/** How much the SDK would log. */
	public static int logLevel;

	private MMAdViewSDK() {
	}
}
