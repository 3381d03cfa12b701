/*
 * Shows the startup screen for four seconds and then opens MenuActivity and finishes. The logo
 * fades in. When a sponsor for the "app-loading" location has a non-empty image, the sponsor image
 * also fades in, and an impression and an analytics event are sent. Realm is opened in onCreate
 * for the sponsor lookup. onDestroy drops the pending timer and closes Realm.
 */
package com.quarotor.events.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.events.R;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Sponsorship;
import com.quarotor.events.model.WebService;
import com.quarotor.events.utility.Utility;

import io.realm.Realm;

/**
 * This is the splash activity which will show as the application starts up,
 * before the user is taken to the main menu.
 * 
 */
public class SplashActivity extends Activity 
{

	// Splash screen timer
	private static int SPLASH_TIME_OUT = 4000;
	// Holds the delayed opening of the menu, so leaving the splash early cancels it.
	private Handler handler = new Handler();
	/**
	 * Caches in memory and on disk and decodes to RGB_565, two bytes per pixel with no alpha. Used
	 * for the sponsor image.
	 */
	private DisplayImageOptions options;
	private Realm realm;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// Track Analytics
		Analytics.getInstance(this).trackScreenWithName("App Started");
		
		// Opened before addSponsor, which reads sponsorships from it.
		realm = Realm.getDefaultInstance();
		
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.build();
		
		// Runs before the timer is posted, so the 4000 ms delay counts from the end of this setup.
		addSponsor();

		// Open MenuActivity after 4 seconds
		handler.postDelayed(new Runnable() {

			@Override
			public void run() 
			{
				// Create an intent to open the main menu
				Intent i = new Intent(SplashActivity.this, MenuActivity.class); 
				// Bring an existing menu activity to the front
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Start the activity      
				startActivity(i);

				// Finishing removes the splash from the back stack, so Back from the menu doesn't
				// return here.
				finish();
			}
		}, SPLASH_TIME_OUT);
	}
	
	
	private void addSponsor() {
		final ImageView logoImageView = (ImageView) findViewById(R.id.logoImageView);
		
		// One fade from transparent to opaque over 1000 ms, shared by the logo and the sponsor
		// image.
		final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1000);
		
		Sponsorship sponsorship = Utility.chooseRandomSponsorForLocation("app-loading", realm);
		// The sponsor layout is used only when a sponsor was chosen and its image is not empty.
		// Otherwise the logo is centred alone.
		if(sponsorship != null && !sponsorship.getImage().equals("")) {
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Screen height in pixels; for example, 1920 gives a threshold of 960 below.
			final int height = size.y;
			
			ViewTreeObserver vto = logoImageView.getViewTreeObserver();
			vto.addOnPreDrawListener(new OnPreDrawListener() {
			    @Override
			    public boolean onPreDraw() {
			    	// Removes itself so it runs once, on the first draw, when the logo's measured
			    	// height is known.
			    	logoImageView.getViewTreeObserver().removeOnPreDrawListener(this);
			    	// If the logo is at most half the screen height, it is pushed 75 dp from the
			    	// top. On a 1920 px screen a 900 px logo moves, but a 1000 px logo doesn't.
			    	if(logoImageView.getMeasuredHeight() <= height/2) {
			    		LayoutParams layoutParams = (LayoutParams)logoImageView.getLayoutParams();
				    	layoutParams.topMargin = Utility.pixelsFromDP(SplashActivity.this, 75);
				    	logoImageView.setLayoutParams(layoutParams);
			    	}
			    	
			    	logoImageView.startAnimation(animation);
			        
			        // Returning true lets this draw go ahead.
			        return true;
			    }
			});
			
			ImageView sponsorImageView = (ImageView) findViewById(R.id.sponsorImageView);
			ImageLoader.getInstance().displayImage(sponsorship.getImage(), sponsorImageView, options);
			sponsorImageView.startAnimation(animation);
			
			if(!sponsorship.getImpression().equals("")) {
				WebService.getInstance(this).sponsorshipImpression(sponsorship.getImpression());
			}
			
			Analytics.getInstance(this).trackEventWithCategory("sponsor_views", "splash_graphic_view", sponsorship.getName());
		}
		else {
			LayoutParams layoutParams = (LayoutParams)logoImageView.getLayoutParams();
	    	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    	logoImageView.setLayoutParams(layoutParams);
	    	
	    	logoImageView.startAnimation(animation);
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// A null token removes every pending callback, so a destroyed splash never opens the menu.
		handler.removeCallbacksAndMessages(null);
		realm.close();
	}
	
	
}
