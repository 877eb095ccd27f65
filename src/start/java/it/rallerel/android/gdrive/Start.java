/*
 * Runs the app end to end against the local feed server, printing results rather than asserting
 * them. The account, launcher, widget and configure screen are set up in that order, and then the
 * shown texts are printed. addAccount and placeWidget are shared with the tests, which seed
 * accounts and widgets through them in the same way.
 */
package it.rallerel.android.gdrive;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import docsfeed.MetadataFeedServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app with Robolectric as its device: the stub feed serves the folder given by
 * -Ddrive.folder (default: this project's src), one Google account holds its token, the launcher
 * opens the main screen, and the home screen places one widget and opens its configure screen.
 * Prints what the widget and the screen show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final String TOKEN = "start-token";

	@Test
	public void run() throws Exception {
		File folder = new File(System.getProperty("drive.folder", "src"));
		// 15L * 1024 * 1024 * 1024 = 16106127360 bytes, the 15.0 GB that GdriveSupportoTest
		// formats; the L keeps the product from overflowing int.
		MetadataFeedServer feed = new MetadataFeedServer(folder, TOKEN, 15L * 1024 * 1024 * 1024);
		// This must happen before anything loads DocsUrl, because its ROOT_URL reads the property
		// only once.
		System.setProperty("docs.root.url", feed.start());
		Context context = RuntimeEnvironment.getApplication();

		addAccount(context, "user@example.com", TOKEN);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Robolectric.buildActivity(GDriveMainActivity.class, launch).setup();

		int widgetId = placeWidget(context);
		AppWidgetManager widgets = AppWidgetManager.getInstance(context);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		GDrivePrefsActivity screen =
				Robolectric.buildActivity(GDrivePrefsActivity.class, configure).setup().get();
		// Runs the work posted to the main looper, such as handler messages, so the views read
		// below show its effect.
		shadowOf(context.getMainLooper()).idle();

		// getViewFor gives the view the shadow built for this widget id from the provider's last
		// update.
		TextView widgetText = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.mega_campo1);
		System.out.println("Widget: " + widgetText.getText());
		System.out.println("Screen: " + text(screen, R.id.textViewFree) + " | "
				+ text(screen, R.id.textViewTotal) + " | " + text(screen, R.id.textViewTrash));
		// No account name is saved in this run, so the configure screen shows the account picker,
		// as PrefsActivityTest checks, and its items are the account names.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			ListView list = dialog.getListView();
			System.out.print("Dialog: " + shadowOf(dialog).getTitle() + ":");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.print(" " + list.getItemAtPosition(i));
			}
			System.out.println();
		}
		feed.stop();
	}

	/** Puts a Google account on the device, with its token for the Drive feeds. */
	static void addAccount(Context context, String name, String token) {
		AccountManager accounts = AccountManager.get(context);
		Account account = new Account(name, "com.google");
		shadowOf(accounts).addAccount(account);
		// Caches the token under the "writely" token type, which the app asks for. With a null
		// token nothing is cached, and the app has to go through an authenticator, as the login
		// test sets up.
		accounts.setAuthToken(account, "writely", token);
	}

	/**
	 * Does what the home screen and the system do when a widget is placed: binds a new id to the
	 * installed provider and sends that provider APPWIDGET_UPDATE for it.
	 */
	static int placeWidget(Context context) {
		AppWidgetManager widgets = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName(context, widgetInternetMega.class);
		provider.label = context.getString(R.string.app_name);
		shadowOf(widgets).addInstalledProvider(provider);
		// Without this, the shadow refuses bindAppWidgetIdIfAllowed and the id stays unbound.
		shadowOf(widgets).setAllowedToBindAppWidgets(true);
		// The new id is one past the ids already bound to this provider: the first call gives 1
		// and a second gives 2, so WidgetTest gets distinct ids.
		int widgetId = widgets.getAppWidgetIds(provider.provider).length + 1;
		widgets.bindAppWidgetIdIfAllowed(widgetId, provider.provider);
		// The explicit component delivers the update to the widget provider itself, for the new id
		// only.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(provider.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		// Delivers the broadcast, so the provider has drawn the widget before its id is returned.
		shadowOf(context.getMainLooper()).idle();
		return widgetId;
	}

	private static CharSequence text(GDrivePrefsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
