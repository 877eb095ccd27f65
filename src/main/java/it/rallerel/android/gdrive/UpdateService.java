/*
 * Runs on the IntentService worker thread, where onHandleIntent calls buildUpdate. buildUpdate
 * reads the stored account name from the default shared preferences and gets a "writely" auth
 * token for the matching Google account from AccountManager. It sends that token as ClientLogin
 * auth on a DocsClient to fetch the default metadata entry. The total, used and trash byte counts,
 * plus total minus used, are formatted by GdriveSupporto.getAsString and saved as strings in the
 * same preferences. Two AGGIORNA broadcasts follow so the widget can redraw from those strings,
 * and when no account name is stored nothing is fetched or broadcast.
 */
package it.rallerel.android.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.docs.DocsClient;
import com.google.api.services.docs.DocsUrl;
import com.google.api.services.docs.model.MetadataListEntry;

import java.io.IOException;
import java.util.Date;

/**
 * This service reads the Google Drive quota in a background thread,
 * stores it in the shared preferences, and asks the widget to update.
 */
public class UpdateService extends IntentService {
    static final String TAG_LOG = "Rallerel";

    public UpdateService() {
      // Used to name the worker thread, important only for debugging.
      super("Nuovo UpdateService");
    }

    //costante utilizzata per effettuare l'acquisizione del token
    private static final String AUTH_TOKEN_TYPE = "writely";
    
    /**
     * Created once per service instance and reused for the request factory of each buildUpdate
     * call.
     */
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    
    /**
     * Blocks on the token future and on the network, so it must stay on a worker thread, as it is
     * when called from onHandleIntent.
     */
    public int buildUpdate(Context contextWidget) {
    	Log.v(TAG_LOG, "UpdateService buildUpdate");
        
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contextWidget);
    	// A null default marks that no account was chosen yet, and the whole fetch and broadcast
    	// block is then skipped.
    	String accountName = settings.getString("accountName", null);
    	Log.v(TAG_LOG, "accountName="+accountName);

    	if (accountName != null)
    	{
    		  	
    			Account[] accounts = null;
                AccountManager accountManager = AccountManager.get(this);
                String authToken = null;
                // Only the Google account stored as accountName is asked for a token.
                accounts = accountManager.getAccountsByType("com.google");
                for(Account account:accounts )
                {
                    // Any account whose name differs from the stored one is passed over, so at
                    // most the matching account is asked for a token.
                    if (!accountName.equals(account.name))
                    	continue;
                    try {
                    	accountManager.invalidateAuthToken("com.google", null);
		            	
						// With notifyAuthFailure true, an account that still needs the user's
						// consent gets a system notification and a bundle holding an intent
						// instead of a token, which is the case the containsKey check below
						// catches.
						AccountManagerFuture<Bundle> future = 
							accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, true, null, null);
						Bundle bnd=future.getResult();
						Log.v(TAG_LOG, "bundle keys="+bnd.keySet());

						
		            	if(bnd.containsKey( AccountManager.KEY_AUTHTOKEN))
		            	{
		            		authToken=bnd.getString(AccountManager.KEY_AUTHTOKEN);
		            	}
		            	else
		            		return 1;
	                    
					} catch (OperationCanceledException e) {
						// These exceptions are only logged and the loop goes on, leaving authToken
						// as it was, null if no earlier attempt set it.
						Log.v(TAG_LOG, "OperationCanceledException="+e);
						e.printStackTrace();
					} catch (AuthenticatorException e) {
						Log.v(TAG_LOG, "AuthenticatorException="+e);
						e.printStackTrace();
					} catch (IOException e) {
						Log.v(TAG_LOG, "IOException="+e);
						e.printStackTrace();
					}
                }
        		
        		// authToken can still be null here if the stored account is gone or its token
        		// request threw, and the request below is sent anyway.
        		Log.v(TAG_LOG, "authToken present="+(authToken != null));
        		// Wrapping the token in a ClientLogin.Response lets the request factory add it as
        		// the authorization for each request it creates.
        		ClientLogin.Response clr = new ClientLogin.Response();
            	clr.auth=authToken;
            	
            	
        		Log.v(TAG_LOG, "DocsUrl.ROOT_URL="+DocsUrl.ROOT_URL);
            	DocsClient client = new DocsClient(transport.createRequestFactory(clr));
            	client.setApplicationName("Rallerel-GDrive/1.0");
            	
            	MetadataListEntry response;
				try {
					response = client.executeGetMetadataListEntry(DocsUrl.forDefaultMetadata());
					Log.v(TAG_LOG, response.quotaBytesTotal);
					
					String totale = "Total "+GdriveSupporto.converti_in_giga(response.quotaBytesTotal)+" GB";
					String usato = "Used "+GdriveSupporto.converti_in_giga(response.quotaBytesUsed)+" GB";
					String cestino = "Trash "+GdriveSupporto.converti_in_giga(response.quotaBytesUsedInTrash)+" GB";
	
	            	String campo_mega = totale+"\n"+usato+"\n"+cestino;
					
					SharedPreferences.Editor editor = settings.edit();
			        						       		
					// The quota fields are decimal byte strings, and Long.parseLong throws an
					// unchecked NumberFormatException, not caught by the IOException handler, if
					// one is missing or not numeric.
					String stringaGB =  GdriveSupporto.getAsString(Long.parseLong(response.quotaBytesTotal));
			        editor.putString("quotaBytesTotal", stringaGB);
			        stringaGB =  GdriveSupporto.getAsString(Long.parseLong(response.quotaBytesUsed));
			        editor.putString("quotaBytesUsed",stringaGB);
			        stringaGB =  GdriveSupporto.getAsString(Long.parseLong(response.quotaBytesUsedInTrash));
			        editor.putString("quotaBytesUsedInTrash",stringaGB);
			        // Free space ignores trash, for example total 16106127360 and used 1073741824
			        // give 15032385536.
			        Long quotaFree = Long.parseLong(response.quotaBytesTotal) - Long.parseLong(response.quotaBytesUsed);
			        stringaGB =  GdriveSupporto.getAsString(quotaFree);
			        editor.putString("quotaFree", stringaGB);
			        // commit writes synchronously, so the values are stored before the broadcasts
			        // below make the widget read them.
			        editor.commit();
					
				} catch (IOException e) {
					// A token the feed refused is dropped, so the next update asks for a new one.
					if (e instanceof HttpResponseException)
						accountManager.invalidateAuthToken("com.google", authToken);
					e.printStackTrace();
				}   

	    	// Sent even when the fetch failed, so the widget then redraws from the strings stored
	    	// by an earlier run.
	    	Intent msgIntenteProgresso = new Intent();
	    	msgIntenteProgresso.setAction("it.rallerel.android.gdrive.widgetInternetMega.AGGIORNA");
	    	Log.i(TAG_LOG,"invio intent it.rallerel.android.gdrive.widgetInternetMega.AGGIORNA");
		     sendBroadcast(msgIntenteProgresso);
			 
		     Intent msgIntenteProgressoGlobale = new Intent();
		     msgIntenteProgressoGlobale.setAction("AGGIORNA");

		     sendBroadcast(msgIntenteProgressoGlobale);
    		
    	}
	     
    	return 1;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra is only logged and does not change what buildUpdate does.
        String userAction = intent.getStringExtra("userAction");
        Log.v(TAG_LOG, new Date() + ", In onHandleIntent for userAction = " + userAction
                + ", thread id = " + Thread.currentThread().getId());
        buildUpdate(this);
        // The IntentService stops itself once the queue is empty.
    }

}
