/*
 * Shows an about screen that first reports three Google Analytics custom variables (member level,
 * primary activity, whether ads are shown) and a page view. It then fills in the app's version
 * name and code and wires five buttons that each open a fixed web address through an ACTION_VIEW
 * intent. Any exception in the analytics block is swallowed, so the version label and buttons are
 * still set up. onOptionsItemSelected closes the screen when the home item is chosen.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;

public class AboutActivity extends CalvaRixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setMarginToTitle();
		setContentView(R.layout.about);
		mTitle.setVisibility(View.GONE);
	
		try {
			String vStatus = "False";
			String vAds = "";
			
			// vStatus ends up "True" only when the user may not toggle ads. A null from
			// getCanToggleAds or getUser would throw here, and the outer catch would skip all
			// analytics.
			if (RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true")){
				vStatus = "False";
			}else{
				vStatus = "True";
			}
			
			if (vStatus.equalsIgnoreCase("True")){
				vAds = "True";
			}else{
				//The user may toggle ads, so we check what the user has set up
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The "null" default means a missing preference is not "0", so ads count as shown.
				// For example, show_ads "0" gives vAds "False", while "1" or unset gives "True".
				String showAd = prefs.getString("show_ads","null");
				if (showAd.equalsIgnoreCase("0")){
					vAds = "False";
				}else{
					vAds = "True";
				}
			}
			
			// The same preference lookup is repeated for slot 2 below, with the same "Not Set"
			// default.
			Log.d("CalvaRix-GAValues",PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("primary_activity","Not Set"));
			Log.d("CalvaRix-GAValues",vAds);
			Log.d("CalvaRix-GAValues",RequestManager.getInstance(this).getUser().getMemberLevelName());
			// Slots 1 to 3 are set before trackPageView, so that call sends these values with the
			// page view.
			GoogleAnalyticsTracker.getInstance().setCustomVar(1, "MemberLevel",RequestManager.getInstance(this).getUser().getMemberLevelName(),2);
			GoogleAnalyticsTracker.getInstance().setCustomVar(2, "PrimaryActivity",PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("primary_activity","Not Set"),2);
			GoogleAnalyticsTracker.getInstance().setCustomVar(3, "ShowAds",vAds,2);
			
			/******* Google Analytics Tracking *******/
			GoogleAnalyticsTracker.getInstance().trackPageView("/calvarix/credits");
	    		
		}catch(Exception e){
			
		}
    		
		
		TextView version = (TextView) findViewById(R.id.AboutVersionText);
		String VERSION = null;
		String BUILD = null;
		try {
			// Both values come from this app's own package info, requested with no extra flags.
			VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			BUILD = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			VERSION = "NO VERSION FOUND";
			BUILD = "";
		}
		finally {
			// Because this runs in finally, the label is always set. For example, versionName
			// "2.1" and versionCode 15 show "version 2.1 (15)". A NameNotFoundException shows
			// "version NO VERSION FOUND ()".
			version.setText("version "+VERSION+" ("+BUILD+")");
		}
		
		// Each of the five buttons starts an implicit ACTION_VIEW intent for its own fixed
		// address. The last four differ only in the id query parameter.
		Button aboutButton = (Button) findViewById(R.id.AboutButton);
    		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
    		
    		Button iWindSurfButton = (Button) findViewById(R.id.iWindSurfButton);
    		iWindSurfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example/mobile_redirect.php?type=android&id=wind";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
    		
    		Button iKiteSurfButton = (Button) findViewById(R.id.iKiteSurfButton);
    		iKiteSurfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example/mobile_redirect.php?type=android&id=kite";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
    		
    		Button sailFlowButton = (Button) findViewById(R.id.SailFlowButton);
    		sailFlowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example/mobile_redirect.php?type=android&id=sail";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
    		
    		Button fishWeatherButton = (Button) findViewById(R.id.FishWeatherButton);
    		fishWeatherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example/mobile_redirect.php?type=android&id=fish";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    // The home item closes this screen and consumes the event. Every other item is left to the
	    // base class's handling.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	      finish();
	      break;
	    default:
	      result = super.onOptionsItemSelected(item);
	      break;
	    }	    
	    return result;
	}
	
	@Override
	int getAppStateKey() {
		return 1;
	}
}
