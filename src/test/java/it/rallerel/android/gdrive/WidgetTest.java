/*
 * Checks the home screen widget drawn by the provider. It shows the stored free space under a
 * label, in the stored font size, and redraws on its own AGGIORNA broadcast. Each widget's
 * configure button opens the configure screen for that widget's own id. Widgets are placed through
 * Start.placeWidget, which binds the id and sends the first update.
 */
package it.rallerel.android.gdrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private View widget(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
	}

	@Test
	public void widgetShowsStoredFreeSpaceAndRedrawsOnAggiorna() {
		int widgetId = Start.placeWidget(context);
		TextView text = widget(widgetId).findViewById(R.id.mega_campo1);
		// With no quotaFree or font_size stored, the text is the label and a newline alone, at
		// size 14.
		assertEquals("Free Space\n", text.getText().toString());
		assertEquals(14f, text.getTextSize(), 0);

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("quotaFree", "4.0 GB").putString("font_size", "22").commit();
		// Only the widget's own action is sent, and the redraw reads the values stored just before
		// it.
		context.sendBroadcast(new Intent("it.rallerel.android.gdrive.widgetInternetMega.AGGIORNA"));
		shadowOf(context.getMainLooper()).idle();
		text = widget(widgetId).findViewById(R.id.mega_campo1);
		assertEquals("Free Space\n4.0 GB", text.getText().toString());
		assertEquals(22f, text.getTextSize(), 0);
	}

	@Test
	public void eachWidgetButtonOpensTheConfigureScreenWithItsOwnId() {
		Start.placeWidget(context);
		// The second placement gets id 2, so the extra shows that the button carries its own
		// widget's id and not the first one's.
		int second = Start.placeWidget(context);
		widget(second).findViewById(R.id.button_configurazione).performClick();

		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(GDrivePrefsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(second, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
