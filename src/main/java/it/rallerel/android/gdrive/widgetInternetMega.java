/*
 * An app widget provider that redraws every instance of itself from values in the default shared
 * preferences. Any intent reaching onReceive looks up all widget ids for this component and passes
 * them to onUpdate. For each id, onUpdate shows the stored "quotaFree" string as HTML and applies
 * the "font_size" preference. It also sets the configuration button to open GDrivePrefsActivity
 * for that widget id, so the quota text only changes once UpdateService has stored new strings.
 */
package it.rallerel.android.gdrive;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

public class widgetInternetMega extends AppWidgetProvider {
    /**
     * Used to find every placed instance of this provider, whatever ids the incoming intent
     * carries.
     */
    ComponentName THIS_APPWIDGET_MEGA =
    new ComponentName("it.rallerel.android.gdrive", "it.rallerel.android.gdrive.widgetInternetMega");
    public static final String TAG_LOG = "GDrive";
    
    String campoMega = "touch to setup and update";
    
    @Override
  public void onReceive(Context context, Intent intent) {
    Log.v(TAG_LOG,"onReceive widgetInternetMega");
    
    String tipo = intent.getAction();
    Bundle extras = intent.getExtras();
    Log.v(TAG_LOG,""+intent.toString());

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    int[] appWidgetIdsMega = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET_MEGA);

      super.onReceive(context, intent);
      // Every received intent, the AGGIORNA broadcasts included, ends in a redraw of all
      // instances, in addition to whatever super.onReceive dispatches.
      onUpdate(context, appWidgetManager, appWidgetIdsMega);

    }
  	
  	
	@Override
    public void onUpdate(Context context, AppWidgetManager mgr,int[] appWidgetIds) {
    	Log.v(TAG_LOG,"onUpdate");

    	SharedPreferences settings = 
    	 PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	// The empty default means that before the first successful update the widget shows only
    	// the "Free Space" label.
    	String quotaStored = settings.getString("quotaFree", "");
    	String campoMegaStored = "Free Space<br>"+quotaStored;
    	for (int widgetId : appWidgetIds) {

    	    AppWidgetProviderInfo widgetInfo = mgr.getAppWidgetInfo(widgetId);
    	    
    	    Log.i(TAG_LOG, "widget OnUpdate() appWidgetId="+widgetId);
    	    Log.i(TAG_LOG, "widget OnUpdate() AppWidgetProviderInfo label="+widgetInfo.label);
    	    Log.i(TAG_LOG, "campoMega.length() ="+campoMegaStored.length());
    	    Log.i(TAG_LOG, "campoMega ="+campoMegaStored);

    		RemoteViews remoteViews = 
            	new RemoteViews(context.getPackageName(), R.layout.widget_internet_mega);
	        remoteViews.setTextViewText(R.id.mega_campo1, Html.fromHtml(campoMegaStored));

            // Touching the button opens the preferences for this widget
            Intent clickintent_configura = new Intent(context, GDrivePrefsActivity.class);
            clickintent_configura.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Using widgetId as the request code keeps a separate PendingIntent per widget,
            // because PendingIntent matching ignores extras and all buttons would otherwise share
            // one widget id.
            PendingIntent pendingIntentClick_configura= PendingIntent.getActivity(context, widgetId, clickintent_configura,0);
            remoteViews.setOnClickPendingIntent(R.id.button_configurazione, pendingIntentClick_configura);
            
            // text size from the preferences
            String string_textsize_def = "14";
    		String letturaint= settings.getString("font_size",string_textsize_def);
    		// The preference is stored as a string and parsed here, and a non-numeric value throws
    		// NumberFormatException and aborts the redraw.
    		float dimensione_testo_float = new Float( letturaint).floatValue();
    		remoteViews.setFloat(R.id.mega_campo1, "setTextSize",dimensione_testo_float);
    		
    	    mgr.updateAppWidget(widgetId, remoteViews);
    	  }
    	  super.onUpdate(context, mgr, appWidgetIds);

    	}
    
    
    
}
