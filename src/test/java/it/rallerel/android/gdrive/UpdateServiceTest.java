/*
 * Runs the update service against a local metadata feed and checks what it stores in the default
 * preferences and which broadcasts it sends. The feed's folder holds 3000 bytes outside trash and
 * 2500 inside, under a 10240-byte quota. The feed is started once in the static block, so
 * docs.root.url is set before DocsUrl reads it. Every test here shares that server, which accepts
 * only TOKEN.
 */
package it.rallerel.android.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import docsfeed.MetadataFeedServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	private static final String TOKEN = "test-token";
	/**
	 * 10240 bytes is exactly 10.0 KB.
	 */
	private static final long QUOTA = 10240;

	static {
		try {
			File drive = Files.createTempDirectory("drive").toFile();
			new File(drive, MetadataFeedServer.TRASH).mkdir();
			// Used is 3000 bytes, giving 2.9 KB, and trash is 2500, giving 2.4 KB. Free is 10240 −
			// 3000 = 7240, giving 7.1 KB, so only the bytes outside trash are taken off the total.
			Files.write(new File(drive, "a.bin").toPath(), new byte[3000]);
			Files.write(new File(drive, MetadataFeedServer.TRASH + "/b.bin").toPath(), new byte[2500]);
			// Set in the static initializer, before any test can load DocsUrl, whose root is read
			// only once.
			System.setProperty("docs.root.url",
					new MetadataFeedServer(drive, TOKEN, QUOTA).start());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	/** Starts the service as the system does and waits for its worker thread. */
	private void runService() {
		ServiceController<UpdateService> service = Robolectric
				.buildService(UpdateService.class, new Intent().putExtra("userAction", "1"))
				.create().startCommand(0, 1);
		// Idling the service's private worker looper waits until the intent queued there has been
		// handled.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		// Then the main looper runs any work the service posted back to it.
		shadowOf(context.getMainLooper()).idle();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void storesTheQuotaCountedByTheFeedAndNotifies() {
		Start.addAccount(context, "user@example.com", TOKEN);
		settings.edit().putString("accountName", "user@example.com").commit();
		runService();

		assertEquals("10.0 KB", settings.getString("quotaBytesTotal", null));
		assertEquals("2.9 KB", settings.getString("quotaBytesUsed", null));
		assertEquals("2.4 KB", settings.getString("quotaBytesUsedInTrash", null));
		assertEquals("7.1 KB", settings.getString("quotaFree", null));
		// Two broadcasts in this order: the widget's own action first, then the AGGIORNA the
		// configure screen listens for.
		assertEquals(List.of("it.rallerel.android.gdrive.widgetInternetMega.AGGIORNA", "AGGIORNA"),
				broadcasts());
	}

	@Test
	public void takesTheTokenOfTheSavedAccountWhenOthersAreOnTheDevice() {
		Start.addAccount(context, "user@example.com", TOKEN);
		// A second account with another token shows that the service uses the saved name, not
		// whichever account comes first.
		Start.addAccount(context, "other@example.com", "other-token");
		settings.edit().putString("accountName", "user@example.com").commit();
		runService();

		assertEquals("7.1 KB", settings.getString("quotaFree", null));
	}

	@Test
	public void withoutASavedAccountNothingIsStoredOrSent() {
		Start.addAccount(context, "user@example.com", TOKEN);
		// An account on the device is not enough: with no accountName saved, the service stores
		// nothing and sends nothing.
		runService();

		assertFalse(settings.contains("quotaFree"));
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void aRefusedTokenIsDroppedAndStoresNoQuotaYetStillNotifies() {
		Start.addAccount(context, "user@example.com", "stale-token");
		settings.edit().putString("accountName", "user@example.com").commit();
		// The feed answers 401 to any token but TOKEN. The service then stores no quota, still
		// sends both broadcasts, and drops the cached token, so peekAuthToken gives null.
		runService();

		assertFalse(settings.contains("quotaFree"));
		assertEquals(2, broadcasts().size());
		assertNull(AccountManager.get(context)
				.peekAuthToken(new Account("user@example.com", "com.google"), "writely"));
	}
}
