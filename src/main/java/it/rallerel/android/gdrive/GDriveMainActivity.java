/*
 * Shows the main screen with two banner views that stay hidden until an ad arrives, prepares a
 * full-screen ad that is requested when the user leaves with Back, and opens an analytics session
 * in onStart that onStop closes, so each visible period is one session.
 */
package it.rallerel.android.gdrive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

public class GDriveMainActivity extends Activity  {

    public final static String TAG_LOG = "Elia";
    
    SharedPreferences sharedPrefs;
    
    public final static String MYAPIDinterstitial = "YOUR_MM_APID";
    //**Media.NET**//
    MMAdView bannerAdview = null;
    /**
     * Built in onCreate on this screen, so each instance asks for ads through itself.
     */
    MMAdView interAdView = null;
    
    MobFoxView mobfoxView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        //Media.NET
    	MMAdViewSDK.logLevel = 2;
    	
        // Created on the UI thread, so the handler is bound to that thread's looper and any
        // message posted to it runs where changing the banner's visibility is allowed.
        Handler handler = new MyHandler();
        bannerAdview = (MMAdView)findViewById(R.id.mmadview);
        // Hidden until a message carrying setta_visibile reaches MyHandler.
        bannerAdview.setVisibility(View.GONE);
        bannerAdview.setListener(new AdListener(handler));
        
        //inter
        if(interAdView == null){
        	interAdView = new MMAdView(this, MYAPIDinterstitial, "MMFullScreenAdLaunch", true, null);
        };
        interAdView.setId(Integer.valueOf("1897808290"));
        //MobFox
        mobfoxView = (MobFoxView)findViewById(R.id.mobFoxView);
        // Hidden until bannerLoadSucceeded reveals it; noAdFound hides it again, and a failed load
        // leaves it as it was.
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
     * Replaces the default Back handling: the full-screen ad is requested first, then finish()
     * closes the screen.
     */
    @Override public void onBackPressed() {
    	//Media.net
    	interAdView.callForAd();
    	
    	finish();
    }
    
    /**
     * Both keys are tested independently, so a message carrying setta_visibile and setta_gone ends
     * with the banner GONE because that check runs last; the string values are read but do not
     * change the result.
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
