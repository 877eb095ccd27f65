/*
 * Drives the widget configure screen, opened with widget id 7, through each of its behaviours.
 * These are: showing the cached quota texts and the preference entries, picking a Google account
 * and fetching its token off the main thread, starting an update, and refreshing on the AGGIORNA
 * broadcast. On save or back, the screen schedules or cancels the repeating update alarm and hands
 * back the widget id. The default shared preferences are seeded before open() where the screen
 * reads them at creation, and after it where a later event should read them.
 */
package it.rallerel.android.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	/**
	 * Any nonzero id works; it lets the save test tell the returned extra apart from the default 0
	 * passed to getIntExtra.
	 */
	private static final int WIDGET_ID = 7;

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Kept from the last open() so tests can drive lifecycle steps, such as pause, on the same
	 * screen.
	 */
	private ActivityController<GDrivePrefsActivity> controller;

	private GDrivePrefsActivity open() {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
		controller = Robolectric.buildActivity(GDrivePrefsActivity.class, intent).setup();
		return controller.get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the account thread's work has come back to it. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds in all, running the main looper each
		// round because the token work posts its result there. The assert below fails the test if
		// the condition never holds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(context.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static AlertDialog shownDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// getLatestDialog can return one already dismissed, so only a showing dialog counts; null
		// means no dialog is on screen.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void showsThePreferencesTheCachedQuotaAndFollowsItsAds() {
		// Seeded before open() because the screen fills its texts from these keys when created.
		// The expected texts are the stored strings behind their labels, with no reformatting.
		settings.edit().putString("quotaFree", "7.1 KB").putString("quotaBytesTotal", "10.0 KB")
				.putString("quotaBytesUsedInTrash", "2.4 KB").commit();
		GDrivePrefsActivity screen = open();

		assertFalse(screen.isFinishing());
		assertEquals("Free:7.1 KB", text(screen, R.id.textViewFree));
		assertEquals("Total: 10.0 KB", text(screen, R.id.textViewTotal));
		assertEquals("Used in Trash: 2.4 KB", text(screen, R.id.textViewTrash));
		assertTrue(screen.findPreference("perform_updates") instanceof CheckBoxPreference);
		assertTrue(screen.findPreference("updates_interval") instanceof ListPreference);
		assertTrue(screen.findPreference("font_size") instanceof ListPreference);
		MainActivityTest.assertBannersFollowTheirAds(screen);
	}

	@Test
	public void aReopenedScreenAsksForAdsThroughItself() {
		open();
		// A screen is destroyed and a new one opened, which must ask for ads through itself rather
		// than through the first one.
		controller.pause().stop().destroy();
		GDrivePrefsActivity again = open();
		assertSame(again, again.interAdView.getContext());
	}

	@Test
	public void withoutAWidgetIdItFinishesAtOnce() {
		// Built with no intent, so there is no widget id and the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(GDrivePrefsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void pickingAnAccountSavesItAndTakesItsToken() throws Exception {
		// One account and no saved name, so the screen opens the account picker, whose first item
		// is that account's name.
		Start.addAccount(context, "user@example.com", "token-1");
		GDrivePrefsActivity screen = open();
		AlertDialog dialog = shownDialog();
		assertEquals("Select a Google account", shadowOf(dialog).getTitle().toString());
		assertEquals("user@example.com", dialog.getListView().getItemAtPosition(0));

		// Picking stores the name at once, but the token comes back from another thread, hence
		// waitFor on clientLogin.auth.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("user@example.com", settings.getString("accountName", null));
		waitFor(() -> "token-1".equals(screen.clientLogin.auth));
	}

	@Test
	public void onlyAMissingSavedAccountAsksAgain() throws Exception {
		Start.addAccount(context, "user@example.com", "token-1");
		settings.edit().putString("accountName", "user@example.com").commit();
		// The saved name is on the device, so no picker shows and the token is fetched directly.
		GDrivePrefsActivity screen = open();
		assertNull(shownDialog());
		waitFor(() -> "token-1".equals(screen.clientLogin.auth));

		// A saved name that is not on the device makes the picker show again on the next open.
		settings.edit().putString("accountName", "gone@example.com").commit();
		open();
		assertTrue(shownDialog() != null);
	}

	@Test
	public void aLoginScreenIsRetriedWhenItSucceedsAndTheDialogReturnsWhenNot() throws Exception {
		// No token is cached, so the fetch goes through the registered authenticator, and the
		// screen starts the login intent for a result, which waitFor watches for.
		Start.addAccount(context, "user@example.com", null);
		shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
		GDrivePrefsActivity screen = open();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

		Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
		// RESULT_OK makes the screen try the token again; with still no token cached, it starts
		// the login screen a second time.
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

		// Clears the recorded dialogs so that shownDialog sees only one shown after the cancel.
		ShadowDialog.reset();
		login = shadowOf(screen).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED gives up on that login and brings the account picker back.
		shadowOf(screen).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(shownDialog() != null);
	}

	@Test
	public void updateToastsAndStartsTheService() {
		open().findViewById(R.id.button2).performClick();

		assertEquals("Updating..", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra("userAction"));
	}

	@Test
	public void aggiornaRefreshesTheFieldsOnlyInTheForeground() {
		// quotaFree is stored after creation, so only the broadcast can bring 7.1 KB into the
		// text.
		GDrivePrefsActivity screen = open();
		settings.edit().putString("quotaFree", "7.1 KB").commit();
		context.sendBroadcast(new Intent("AGGIORNA"));
		shadowOf(context.getMainLooper()).idle();
		assertEquals("Free:7.1 KB", text(screen, R.id.textViewFree));

		// While paused the broadcast is ignored, so the stored 1.0 KB never replaces 7.1 KB.
		controller.pause();
		settings.edit().putString("quotaFree", "1.0 KB").commit();
		context.sendBroadcast(new Intent("AGGIORNA"));
		shadowOf(context.getMainLooper()).idle();
		assertEquals("Free:7.1 KB", text(screen, R.id.textViewFree));
	}

	@Test
	public void saveSchedulesUpdatesAndHandsBackTheWidgetId() {
		GDrivePrefsActivity screen = open();
		// The interval is in minutes: 60 gives an alarm repeating every 60 × 60 × 1000 = 3600000
		// ms.
		settings.edit().putBoolean("perform_updates", true).putString("updates_interval", "60").commit();
		long before = System.currentTimeMillis();
		screen.findViewById(R.id.salva_button).performClick();

		AlarmManager alarms = (AlarmManager) context.getSystemService(Application.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
		// The first run is set about ten seconds after the click, so the trigger lies between
		// before + 10000 and now + 10000.
		assertTrue(alarm.getTriggerAtMs() >= before + 10000);
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		// A configure screen hands back RESULT_OK with the widget id so that the host keeps the
		// widget.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(WIDGET_ID, shadowOf(screen).getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backWithUpdatesOffCancelsTheAlarmThatAPauseSet() {
		// With updates on at creation, pause schedules exactly one alarm.
		settings.edit().putBoolean("perform_updates", true).commit();
		GDrivePrefsActivity screen = open();
		controller.pause();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Application.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// Updates are turned off after that pause, so back must cancel the alarm, and it still
		// returns RESULT_OK and finishes.
		settings.edit().putBoolean("perform_updates", false).commit();
		screen.onBackPressed();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void openDriveStartsDriveWhenInstalledAndToastsWhenNot() {
		GDrivePrefsActivity screen = open();
		screen.findViewById(R.id.buttonOpenDrive).performClick();
		// Nothing answers a launch for the Drive package yet, so the screen shows a toast instead
		// of starting it.
		assertEquals("Google Drive is not installed", ShadowToast.getTextOfLatestToast());

		ComponentName drive = new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.Launcher");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a launcher activity in the Drive package so the package manager has a launch
		// intent for it, which the click then starts.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(drive);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(drive, launcher);
		screen.findViewById(R.id.buttonOpenDrive).performClick();
		assertEquals(drive, shadowOf(context).getNextStartedActivity().getComponent());
	}
}
