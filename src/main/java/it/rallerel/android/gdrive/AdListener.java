/*
 * Forwards ad-view callbacks to a handler as a message whose bundle holds a single key, equal to
 * its value, which names the visibility the receiver should apply.
 */
package it.rallerel.android.gdrive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.millennialmedia.android.MMAdView;

/**
 * Tells the screen's handler whether the banner got an ad: "setta_visibile" when one arrives,
 * "setta_gone" when none does.
 */
public class AdListener implements MMAdView.Listener {

	private final Handler handler;

	public AdListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void adReceived(MMAdView adview) {
		send("setta_visibile");
	}

	@Override
	public void adFailed(MMAdView adview) {
		send("setta_gone");
	}

	/**
	 * obtainMessage ties the message to this handler, so the receiver runs on the handler's looper
	 * rather than on the ad callback's thread.
	 */
	private void send(String key) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString(key, key);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
