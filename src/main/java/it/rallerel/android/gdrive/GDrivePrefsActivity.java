/*
 * Configures a home-screen widget: it picks a Google account, gets a Docs auth token off the UI
 * thread, shows quota figures stored in default shared preferences, and schedules or cancels a
 * repeating alarm that starts UpdateService. onResume registers a receiver for "AGGIORNA"
 * broadcasts that redraws the figures, and onPause unregisters it and reschedules the alarm, so
 * the two calls must stay balanced. Closing with Back or the save button returns the widget id
 * with RESULT_OK, and a launch without a widget id finishes at once.
 */
package it.rallerel.android.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.docs.DocsClient;
import com.google.api.services.docs.DocsUrl;
import com.google.api.services.docs.model.MetadataListEntry;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GDrivePrefsActivity extends PreferenceActivity {

	public final static String TAG_LOG = "Elia";
	
	public final static String MYAPIDinterstitial = "YOUR_MM_APID";
	//**Media.NET**//
	MMAdView bannerAdview = null;
	MMAdView interAdView = null;
	
	MobFoxView mobfoxView = null;
	
	  private static final String TAG = "GDrive";
	  GoogleAccountManager accountManager;
	  // menu
	  private static final int DIALOG_ACCOUNTS = 0;

	  private static final int REQUEST_AUTHENTICATE = 0;

	  private static final String AUTH_TOKEN_TYPE = "writely";

	  /**
	   * Last token received; kept so that gotAccount(true) can invalidate exactly this token
	   * before asking for a new one.
	   */
	  private String authToken;
	  
	  private static Level LOGGING_LEVEL = Level.ALL;
	  
	  DocsClient client;
	  
	  /**
	   * Carries the token into HTTP requests: authenticatedClientLogin sets its auth field, and
	   * SshPageTask hands it to the transport as the request initializer.
	   */
	  ClientLogin.Response clientLogin = new ClientLogin.Response();
	  
	  //per get file
	  private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	  private TextView textViewFree;
	  private TextView textViewTotal;
	  private TextView textViewTrash;
	  private TextView textViewDataAnno;
	  private TextView textViewDataOra;
	  
	  private MyReceiver receiver;
	  
	  /**
	   * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id; the value is sent
	   * back in the result when the screen closes.
	   */
	  private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	  Button salvaButton;	
	  Button verificaSitoButton;	

	  /**
	   * Redraws the labels from default shared preferences; a key that was never written shows as
	   * the label followed by empty text. It runs from onCreate and from MyReceiver, so the labels
	   * follow each AGGIORNA broadcast while the screen is resumed.
	   */
	  void aggiornaCampo()
	  {
		  Log.v(TAG_LOG, "onUpdate");
		  final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		  textViewFree.setText("Free:"+settings.getString("quotaFree", ""));
		  textViewTotal.setText("Total: "+settings.getString("quotaBytesTotal", ""));
		  textViewTrash.setText("Used in Trash: "+settings.getString("quotaBytesUsedInTrash", ""));		  
		  
	  }
	  /**
	   * Unregisters the receiver created in the matching onResume, which Android requires to
	   * balance the registration, then reschedules the alarm so that leaving the screen applies
	   * the current update preferences.
	   */
	  @Override
		protected void onPause() {
			super.onPause();
			Log.i(TAG_LOG,"onPause");
			//rimuovo il receiver registrato
			 unregisterReceiver(receiver);
			 //settare l'allarme
			 avvia_allarmi();
		}
	  
	  /**
	   * Reads the update preferences, then arms or removes the repeating alarm for UpdateService.
	   * updates_interval is stored as a string of minutes and parsed with Integer.parseInt, so
	   * text that is not an integer throws NumberFormatException; the value is parsed even when
	   * updates are off.
	   */
	  public void avvia_allarmi()
	  {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    Boolean perform_updates = settings.getBoolean("perform_updates", false);
		    Integer updates_interval = Integer.parseInt(settings.getString("updates_interval", "0"));
		    Log.v(TAG_LOG,"perform_updates: "+perform_updates);
		    Log.v(TAG_LOG,"updates_interval: "+updates_interval);

		    if (perform_updates ){
		    		
		    		Log.v(TAG_LOG,"perform_updates is True : " + "setto allarme");
			 		Intent alarmIntent = new Intent(getBaseContext(), UpdateService.class);
			 		// Request code 0 and an equal intent give the same PendingIntent identity in
			 		// both branches. The cancel branch therefore reaches the alarm this branch
			 		// set, and setRepeating replaces an earlier alarm for it rather than adding
			 		// another.
			 		PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, alarmIntent, 0);
			 
			 		// Imposta allarme
			 		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			 			 		
					Log.v(TAG_LOG,"CLASS widgetConfigure.java METODO onCliclk bottone 'salva configurazione' avvio allarme it.rallerel.android.tim.ALLARME_AGGIORNA_TUTTI: " + System.currentTimeMillis());					
		 		
					// Avvia allarme dopo 10 secondi e poi ogni 'sm' minuti  		 		
		 		Calendar calendar = Calendar.getInstance();
		 		calendar.setTimeInMillis(System.currentTimeMillis());
		 		// The first run comes ten seconds from now and later runs repeat every
		 		// updates_interval minutes; for example, 30 gives 30*60*1000 = 1,800,000 ms.
		 		calendar.add(Calendar.SECOND, 10);
		 	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), updates_interval*60*1000, pendingIntent);



		 	}else{
		 		// Instanziate l'intent per il servizio da rimuovere:
		 		Intent alarmIntent = new Intent(getBaseContext(), UpdateService.class);
		 	
		 		PendingIntent sender = PendingIntent.getService(getBaseContext(), 0, alarmIntent, 0);
		 	
		 		// e per l'azione programmata:
		 		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);		
		 	
		 		// Cancels both the PendingIntent and the scheduled alarm, so no later service
		 		// start remains.
		 		sender.cancel();
		 		am.cancel(sender);
		 		
		 	}
	  }
	  
	  @Override
	  protected void onResume() {
		  super.onResume();
		  Log.i(TAG_LOG,"onResume");
		  // A fresh receiver on each resume, kept in the field so that onPause unregisters this
		  // same instance.
		  receiver = new MyReceiver(this);
		    //indico al recever il tipo di eventi che deve ascoltare
		    IntentFilter receiverFilter = new IntentFilter("AGGIORNA");
		    //registro il receiver
		    registerReceiver(receiver, receiverFilter);
		    
		    Log.i(TAG_LOG,"receiver registrato");
		    
	  }
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		accountManager = new GoogleAccountManager(this);
		
		Logger.getLogger("com.google.api.client").setLevel(LOGGING_LEVEL);
		
		setContentView(R.layout.config);
	    
	  	// Runs after setContentView; it either starts fetching a token for the saved account or
	  	// shows the account dialog.
	  	gotAccount(false); // controllo le preferenze impostate e qualora abbiate la chiave determino il ClientLogin.Response clientLogin
	    //controllo account
	  	
	  	////Media.NET
	  	MMAdViewSDK.logLevel = 2;

        Handler handler = new MyHandler();
        // Created on the UI thread, so messages it handles change bannerAdview there; the handler
        // is passed to AdListener together with the banner.
        bannerAdview = (MMAdView)findViewById(R.id.mmadview);
        
        bannerAdview.setVisibility(View.GONE);
        bannerAdview.setListener(new AdListener(handler));
	    
        //inter
        if(interAdView == null){
        	interAdView = new MMAdView(this, MYAPIDinterstitial, "MMFullScreenAdTransition", true, null);
        };
        interAdView.setId(Integer.valueOf("1897808290"));
        //MobFox
        mobfoxView = (MobFoxView)findViewById(R.id.mobFoxView);
        mobfoxView.setVisibility(View.GONE);
        
        mobfoxView.setBannerListener(new BannerListener() {

			@Override
			public void bannerLoadSucceeded() {
				MobFoxView mobfox = (MobFoxView)findViewById(R.id.mobFoxView);
				mobfox.setVisibility(View.VISIBLE);
				Log.v(TAG_LOG,"bannerLoadSucceeded");
			}
	
			@Override
			public void bannerLoadFailed(RequestException e) {
				Log.v(TAG_LOG,"bannerLoadFailed");
			}
	
			@Override
			public void noAdFound() {					
				MobFoxView mobfox = (MobFoxView)findViewById(R.id.mobFoxView);
				mobfox.setVisibility(View.GONE);
				Log.v(TAG_LOG,"noAdFound");
			}
	
			@Override
			public void adClicked() {
				Log.v(TAG_LOG,"adClicked");
			}
    });  
        //fine mobfox
		addPreferencesFromResource(R.xml.preferences);
		
		// button2 asks UpdateService to refresh now; buttonOpenDrive opens the Drive app.
		findViewById(R.id.button2).setOnClickListener(aggiornaOnClickListener2);
		findViewById(R.id.buttonOpenDrive).setOnClickListener(openDriveOnClickListener);
		
		  textViewFree = (TextView) findViewById(R.id.textViewFree);
		  textViewTotal= (TextView) findViewById(R.id.textViewTotal);
		  textViewTrash = (TextView) findViewById(R.id.textViewTrash);
		  textViewDataAnno = (TextView) findViewById(R.id.textViewAnno);
		  textViewDataOra = (TextView) findViewById(R.id.textViewOra);
		  
		  salvaButton = (Button)findViewById(R.id.salva_button);
		  salvaButton.setOnClickListener(salvaOnClickListener);
	    
			// Fills the quota labels only after the views are found; calling it earlier would
			// touch null fields.
			aggiornaCampo();
		  

		    // Read the AppWidget ID from the Intent that launched the activity
		    Intent intent = getIntent();
		    // When the intent has no extras or no EXTRA_APPWIDGET_ID, the id stays
		    // INVALID_APPWIDGET_ID. The check below then closes the screen before setResult is
		    // called, so the caller gets RESULT_CANCELED.
		    Bundle extras = intent.getExtras();
		    if (extras != null){
		      mAppWidgetId = extras.getInt(
		        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    }

		    //If they hit back button
		    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
		      finish();
		    }      

		}
	  
	  /**
	   * Looks for the saved account name among the device's com.google accounts. With tokenExpired
	   * set, the cached token is invalidated first so the next getAuthToken call cannot hand it
	   * back. No saved name, or a name no longer on the device, leads to the account dialog.
	   */
	  private void gotAccount(boolean tokenExpired) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    String accountName = settings.getString("accountName", null);
		    if (accountName != null) {
		      AccountManager manager = AccountManager.get(this);
		      Account[] accounts = manager.getAccountsByType("com.google");
		      int size = accounts.length;
		      for (int i = 0; i < size; i++) {
		        Account account = accounts[i];
		        if (accountName.equals(account.name)) {
		          if (tokenExpired) {
		            manager.invalidateAuthToken("com.google", authToken);
		          }
		          gotAccount(manager, account);
		          return;
		        }
		      }
		    }
		    showDialog(DIALOG_ACCOUNTS);
		}
	  
	  
	  /**
	   * Saves the chosen name, then fetches the token on a new thread because getResult blocks
	   * until AccountManager answers. The result is handled back on the UI thread: a KEY_INTENT
	   * bundle means the user must approve access, and a KEY_AUTHTOKEN bundle completes the login.
	   * Exceptions from either thread go to handleException.
	   */
	  void gotAccount(final AccountManager manager, final Account account) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("accountName", account.name);
		    editor.commit();
		    new Thread() {
		      @Override
		      public void run() {
		        try {
		          final Bundle bundle = manager.getAuthToken(
		              account, AUTH_TOKEN_TYPE, true, null, null).getResult();
		          runOnUiThread(new Runnable() {
		        	  @Override
					public void run() {
		              try {
		                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
		                  Intent intent = bundle.getParcelable(
		                      AccountManager.KEY_INTENT);
		                  int flags = intent.getFlags();
		                  // Clearing FLAG_ACTIVITY_NEW_TASK keeps the approval screen in this
		                  // task; started in a new task, startActivityForResult would report a
		                  // cancel at once instead of the real outcome.
		                  flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
		                  intent.setFlags(flags);
		                  startActivityForResult(intent, REQUEST_AUTHENTICATE);
		                } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
		                  authenticatedClientLogin(
		                      bundle.getString(AccountManager.KEY_AUTHTOKEN));
		                }
		              } catch (Exception e) {
		                handleException(e);
		              }
		            }
		          });
		        } catch (Exception e) {
		          handleException(e);
		        }
		      }
		    }.start();
		}
	  
	/**
	 * Does the same work as the save button: it requests the full-screen ad, reschedules the alarm
	 * and returns the widget id with RESULT_OK before finishing.
	 */
	@Override public void onBackPressed() 
	{
		
		//Media.net
		interAdView.callForAd();
		
		avvia_allarmi();

		////salvo l'id del widget da aggiornare
	      // Make sure we pass back the original appWidgetId
	      Intent resultValue = new Intent();
	      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	      setResult(RESULT_OK, resultValue);


		finish();
	}
	
	@Override
	  protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	      case DIALOG_ACCOUNTS:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Select a Google account");
	        final AccountManager manager = AccountManager.get(this);
	        final Account[] accounts = manager.getAccountsByType("com.google");
	        final int size = accounts.length;
	        String[] names = new String[size];
	        for (int i = 0; i < size; i++) {
	          names[i] = accounts[i].name;
	        }
	        builder.setItems(names, new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	            gotAccount(manager, accounts[which]);
	          }
	        });
	        dialog = builder.create();
	        break;
	    }
	    return dialog;
	  }
	
		@Override
		protected void onActivityResult(final int requestCode, final int resultCode,
		    final Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  switch (requestCode) {
		    // RESULT_OK after approval retries with the saved name; any other result sends the
		    // user back to the chooser.
		    case REQUEST_AUTHENTICATE:
		      if (resultCode == RESULT_OK) {
		        gotAccount(false);
		      } else {
		        showDialog(DIALOG_ACCOUNTS);
		      }
		      break;
		  }
		}
		/**
		 * Stores the token in two places: authToken for later invalidation, and clientLogin.auth
		 * for the requests that SshPageTask sends.
		 */
		void authenticatedClientLogin(String authToken) {
			    this.authToken = authToken;
			    clientLogin.auth = authToken;
			    authenticated();
			}
	  
	  /**
	   * HTTP 401 or 403 is treated as an expired token, so gotAccount(true) invalidates it and
	   * starts over. Other errors, including non-HTTP ones, are only logged.
	   */
	  void handleException(Exception e) {
		    if (e instanceof HttpResponseException) {
		      HttpResponseException exception = (HttpResponseException) e;
		      int statusCode = exception.getStatusCode();
		      if (statusCode == 401 || statusCode == 403) {
		        gotAccount(true);
		        return;
		      }
		    }
		    Log.e(TAG, e.getMessage(), e);
		}
		private void authenticated() {
			Log.v(TAG,"Autenticated");
		}
		
		View.OnClickListener aggiornaOnClickListener = new View.OnClickListener() {
			
			public void onClick(View v){
					Log.v(TAG,"..e scarico dati dal sito");
			            Toast.makeText(getApplicationContext(), "Updating..", Toast.LENGTH_LONG).show();
			            SshPageTask task = new SshPageTask();
			        	task.execute(clientLogin);


			} 
			
	    };
	    
	    View.OnClickListener aggiornaOnClickListener2 = new View.OnClickListener() {
			
			public void onClick(View v){
					Log.v(TAG,"..e scarico dati dal sito");
						Context context = getApplicationContext();
						Toast.makeText(context, "Updating..", Toast.LENGTH_LONG).show();
						// Starts the service directly instead of through the alarm, so the refresh
						// happens now whatever perform_updates says.
						Intent i = new Intent(context, UpdateService.class);
						//indico che l'azione e' stata avviata dall'utente
						i.putExtra("userAction", "1");
						context.startService(i);

			} 
			
	    };
	    
	    View.OnClickListener openDriveOnClickListener = new View.OnClickListener() {
			
			public void onClick(View v){
				
				//Media.net
				interAdView.callForAd();
				
				Log.v(TAG_LOG, "open drive");

		        Context context = getApplicationContext();
		        // getLaunchIntentForPackage returns null when the package has no launchable
		        // activity, as when the Drive app is not installed; the toast covers that case.
		        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
		        if (LaunchIntent != null ){
		        	context.startActivity( LaunchIntent );

		        }else{


		        	Toast.makeText(context,"Google Drive is not installed", Toast.LENGTH_LONG).show();
		        }
			} 
			
	    };
	    
	    /**
	     * Kept in step with onBackPressed: both paths call setResult before finish(), otherwise
	     * the widget host would receive RESULT_CANCELED.
	     */
	    View.OnClickListener salvaOnClickListener = new View.OnClickListener() {
			
			public void onClick(View v){
				
				//Media.net
				interAdView.callForAd();
				
				 avvia_allarmi();
				////salvo l'id del widget da aggiornare
			      // Make sure we pass back the original appWidgetId
			      Intent resultValue = new Intent();
			      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			      setResult(RESULT_OK, resultValue);


				finish();
			} 
			
	    };

		  /**
		   * Fetches the account's quota metadata on a background thread and shows it as three
		   * lines in textViewFree. The first parameter must be the login response whose token
		   * authorises the request.
		   */
		  private class SshPageTask extends AsyncTask<ClientLogin.Response, String, String> {
		    @Override
			protected String doInBackground(ClientLogin.Response... params) {
			    	// Returned unchanged when the request throws IOException, so the label then
			    	// shows this word instead of figures.
			    	String ris = "assente";
			    	
			        Log.v(TAG, "DocsUrl.ROOT_URL=https://docs.google.com/feeds");

			        // Sets the shared client field from the background thread; each run builds a
			        // new client from the given response.
			        client = new DocsClient(transport.createRequestFactory(params[0]));
			        client.setApplicationName("Vantor-GDrive/1.0");
		             
						try {
							MetadataListEntry feedScaricato = client.executeGetMetadataListEntry(DocsUrl.forDefaultMetadata());

							Log.v(TAG_LOG, feedScaricato.quotaBytesTotal );
							
							// converti_in_giga returns the bytes divided by 1024³ as a float, e.g.
							// 16106127360 gives "15.0".
							String total = "Total "+GdriveSupporto.converti_in_giga(feedScaricato.quotaBytesTotal) +" GB";
							String used = "Used "+GdriveSupporto.converti_in_giga(feedScaricato.quotaBytesUsed)+" GB";
							String trash = "Trash "+GdriveSupporto.converti_in_giga(feedScaricato.quotaBytesUsedInTrash)+" GB";
													

							// For example, 16106127360 total, 2684354560 used and 0 in trash give
							// "Total 15.0 GB", "Used 2.5 GB" and "Trash 0.0 GB" on separate lines.
							ris = total+"\n"+used+"\n"+trash;
						} catch (IOException e) {
							e.printStackTrace();
						}
			        
			    	return ris;
	             
		    }

		    @Override
		    protected void onPreExecute() {
		    	
		    }

		    @Override
		    protected void onProgressUpdate(String... value) {
		    	Log.v(TAG_LOG, "onProgressUpdate "+value[0]);
		    	
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	Log.v(TAG_LOG, "onPostExecute "+result);
		    	// Runs on the UI thread, so the view may be set here; the text overwrites what
		    	// aggiornaCampo put in textViewFree.
		    	textViewFree.setText(result);
		    }

		}

	  /**
	   * Registered only between onResume and onPause; onReceive runs on the main thread, so
	   * aggiornaCampo may update views directly.
	   */
	  public class MyReceiver extends BroadcastReceiver {
			 
		    private Activity activity;
		    public MyReceiver(Activity activity) {
		        // please make sure to handle activity being null
		        this.activity = activity;
		        Log.i(TAG_LOG,"MyReceiver created");
		    }

		    @Override
		    public void onReceive(Context context, Intent intent) {
		        Log.i(TAG_LOG,"MyReceiver onRecieve() called!");


		        aggiornaCampo();
		    }
		}
	  
		@Override
		public void onStart() {
	      super.onStart();
	      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }

	    @Override
	    public void onStop() {
	      super.onStop();
	      FlurryAgent.onEndSession(this);
	    }
	    
	  /**
	   * Follows the same rule as the main screen's handler: setta_visibile shows the banner and
	   * setta_gone hides it, and when both are present the hide wins because it is checked last.
	   */
	  private class MyHandler extends Handler {
			@Override
			public void handleMessage(Message msg) 
			{		
				Bundle data = msg.getData();

				if (data.containsKey("setta_visibile")) 
				{
					String value = data.getString("setta_visibile");
					bannerAdview.setVisibility(View.VISIBLE);
				}     
				if (data.containsKey("setta_gone")) 
				{
					String value = data.getString("setta_gone");
					bannerAdview.setVisibility(View.GONE);
				}       

			}
		}
}
