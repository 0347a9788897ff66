/*
 * Shows details for one spot in a sliding menu with a pull-to-refresh list and a favourite star.
 * setData and GetDataTask each look up the spot by id on a background thread and store the id in
 * the default preferences under search_parameter_spotid. Then obtainSpotData switches between the
 * empty view and the list on the UI thread. Tapping the star on a favourite spot while signed in
 * starts an alert chain: addNewAlert, alertDevicesRefreshed, allAlertsRefreshed, alertsRefreshed,
 * then AlertSetupActivity. A non-favourite spot is added to the profile instead. A static keepSpot
 * flag plus the saved spotsId lets a recreated fragment reload its spot.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.Iterator;
import java.util.List;

public class SlidingRightMenuFragment extends BaseFragment {
	
	private RightSideMenuAdapter mAdapter;
	/**
	 * null means no spot is shown. It is written on background threads by setData and GetDataTask
	 * and read on the UI thread.
	 */
	private Spot mSpot = null;
	private TypefacedTextView mHeader;
	private TypefacedTextView emptyView;
	private PullToRefreshListView listView;
	private ImageView favourite;
	private ProgressBar progressBar;
	/**
	 * Static, so it is shared by every instance. setData sets it true and clearSpot sets it false;
	 * onCreateView restores the saved spot only while it is true.
	 */
	private static boolean keepSpot;
	/**
	 * Holds the id last passed to setData. It is saved in onSaveInstanceState and reused by
	 * pull-to-refresh and when a new alert is set up.
	 */
	private int mSpotsId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_sliding_right_menu_list, container, false);
		mHeader = (TypefacedTextView) rootView.findViewById(R.id.header);
		emptyView = (TypefacedTextView) rootView.findViewById(R.id.emptyView);
		favourite = (ImageView) rootView.findViewById(R.id.favourite);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.rightMenuList);
		
		// The hosting activity must implement IStartActivityListener, or this cast throws
		// ClassCastException.
		mAdapter = new RightSideMenuAdapter(getActivity(), fragmentLoader, (IStartActivityListener) getActivity());
		listView.setAdapter(mAdapter);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A fresh task is created on each pull, because an AsyncTask instance can be
				// executed only once.
				GetDataTask task = new GetDataTask();
				// From Honeycomb on, tasks run serially by default; the thread pool lets this one
				// run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				} else {
					task.execute((Void[])null);
				}
			}			
		});
		
		if (mSpot == null) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			favourite.setVisibility(View.GONE);
			mHeader.setText(R.string.options);
		}
		
		fixBackgroundRepeat(rootView);
		// Reloads the saved id only when a spot was kept. Otherwise the empty state set above
		// remains.
		if (savedInstanceState != null && keepSpot) {
			setData(savedInstanceState.getInt("spotsId"), 0);
		}

		// Reflects mSpot as it is now. setData finishes later and updates the star through
		// obtainSpotData.
		favourite.setVisibility(mSpot == null ? View.GONE : View.VISIBLE);
		favourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFavoriteStatus();
			}
		});
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when keepSpot is false; the value is 0 if setData was never called.
		outState.putInt("spotsId", mSpotsId);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	public void setData(final int spotsId, final int mode) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// Runs on the background thread, before the spot lookup.
				keepSpot = true;
				mSpotsId = spotsId;
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
				editor.putString("search_parameter_spotid", String.valueOf(spotsId));
				editor.commit();
			
				// If the lookup returns null, obtainSpotData shows the empty view.
				mSpot = RequestManager.getInstance(CalvaRixApplication.getInstance()).getSpotById(spotsId);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				obtainSpotData();				
			}
			
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Touches the views, so it must be called after onCreateView has set them.
	 */
	public void clearSpot() {
		mSpot = null;
		keepSpot = false;
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		favourite.setVisibility(View.GONE);
		mHeader.setText(R.string.options);
	}

	/**
	 * Reloads the spot for the current mSpotsId, then refreshes the views and ends the
	 * pull-to-refresh state.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Spot> {

		@Override
		protected Spot doInBackground(Void... params) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
			editor.putString("search_parameter_spotid", String.valueOf(mSpotsId));
			editor.commit();
		
			mSpot = RequestManager.getInstance(CalvaRixApplication.getInstance()).getSpotById(mSpotsId);
			return mSpot;
		}

		@Override
		protected void onPostExecute(Spot spot) {
			obtainSpotData();
			mAdapter.notifyDataSetChanged();
			// Without this call, the list would stay in its refreshing state after the reload.
			listView.onRefreshComplete();
			super.onPostExecute(spot);
		}
	}
	
	private void setAdapterData() {
		// Guards against a call before onCreateView has created the list and adapter.
		if (listView != null) {
			mAdapter.setInfo(mSpot);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Set from the alert devices response and compared with each alert's device id in
	 * allAlertsRefreshed.
	 */
	public int alertDeviceId =0;
	private void obtainSpotData() {
		int star_drawable;
		// The plain star is the default. The registered star is used only when the user is signed
		// in and the spot is a favourite.
		star_drawable =  R.drawable.add_favorite;
		if (mSpot != null) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			favourite.setVisibility(View.VISIBLE);
			
			setAdapterData();
			
			if (mSpot.getName() != null) {
				mHeader.setText(mSpot.getName());
			}
			
			try{
				if (RequestManager.getInstance(getActivity()).isSignedIn()){			
					if (mSpot.isFavorite()) {
						star_drawable = R.drawable.add_favorite_registered;
					} else {
						star_drawable = R.drawable.add_favorite;
					}
				}
			}catch(Exception e){}
			
			// getResources throws IllegalStateException when the fragment is not attached, so the
			// drawable is set only while it is added.
			if (isAdded()) {
				favourite.setImageDrawable(getResources().getDrawable(star_drawable));
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			favourite.setVisibility(View.GONE);
		}
	}
	


	
	/**
	 * Reachable only while the star is visible, which requires mSpot to be non-null.
	 */
	private void switchFavoriteStatus() {
		int drawing_status;
		if (!Util.isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(), R.string.NoInternet,
					Toast.LENGTH_SHORT).show();
		} else {
			if (mSpot.isFavorite()) {
				//PROFILE-LOGIC
				if (RequestManager.getInstance(getActivity()).isSignedIn()) {
					drawing_status = R.drawable.add_favorite_registered;
					addNewAlert();
				}else{
					drawing_status = R.drawable.add_favorite;
				}
			} else {
				//PROFILE-LOGIC
				if (RequestManager.getInstance(getActivity()).isSignedIn()) {
					drawing_status = R.drawable.add_favorite_registered;
				}else{
					drawing_status = R.drawable.add_favorite;
				}
			
				// Adding to the profile happens whether or not the user is signed in; only the
				// star's image depends on sign-in.
				RequestManager.getInstance(getActivity()).addSpotToProfile(mSpot, null);			
			}
			
			// Signed-out users see the star animation instead of an image change.
			if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
				Animation anim = AnimationUtils.loadAnimation(
						getActivity(), R.anim.star_animation);
				favourite.startAnimation(anim);	
			}else{
				favourite.setImageDrawable(getResources().getDrawable(drawing_status));					
			}	
			
			
		}
	}
	
	/**
	 * Starts a chain: alert devices, then alerts, then the spot set, and finally
	 * AlertSetupActivity. The progress bar shown here is hidden in alertsRefreshed, or when the
	 * alerts request fails.
	 */
	private void addNewAlert() {
		showProgressBar();
		UrlBuilder getAlertDevicesUri = new UrlBuilder(getActivity(),
				"/wxengine/rest/alert/getAlertDevices");
		AlertDevicesRequest alertDevicesRequest = new AlertDevicesRequest(
				getActivity(), alertDevicesRefreshed);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDevicesRequest.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, getAlertDevicesUri);
		} else {
			alertDevicesRequest.execute(getAlertDevicesUri);
		}
	}

	/**
	 * Created with no looper, so it handles messages on the thread that constructs the fragment.
	 * message.obj is cast to AlertDevice before the alerts for the Android device type are
	 * requested.
	 */
	private Handler alertDevicesRefreshed = new Handler() {
		@Override
		public void handleMessage(Message message) {
			AlertDevice alertDevice = (AlertDevice) message.obj;
			alertDeviceId = alertDevice.getId();
			UrlBuilder getAlertsUri = new UrlBuilder(getActivity(),
					"/wxengine/rest/alert/getAlerts");
			getAlertsUri.addParameter("device_type_ids", AlertDevice.TYPE_ANDROID);
			AlertRequest alertRequest = new AlertRequest(getActivity(),
					allAlertsRefreshed);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						getAlertsUri);
			} else {
				alertRequest.execute(getAlertsUri);
			}
		}
	};

	private Handler allAlertsRefreshed  = new Handler() {

		@Override
		public void handleMessage(Message message) {
			Log.d("SlidingRightMenuFragment", "allAlertsRefreshed");
			// Any what other than 1 is treated as failure and ends the chain by hiding the
			// progress bar.
			if (message.what == 1) {
				Log.d("SlidingRightMenuFragment", "getAlertsSuccess");
				// we have all the alert ids in the list
				String spotList = "";
				
				// Reads the static alertsList shared with AllAlertsFragment.
				Iterator<Alert> itr = AllAlertsFragment.alertsList.iterator();
				while(itr.hasNext()){
					Log.d("SlidingRightMenuFragment", "getAlertsSuccess-1");
					Alert alertobj = itr.next();
					if(alertobj.isActive()){
						Log.d("SlidingRightMenuFragment", "isActive");
						Log.d("SlidingRightMenuFragment", String.valueOf(alertDeviceId));
						Log.d("SlidingRightMenuFragment", String.valueOf(alertobj.getAlertDeviceId()));
						if(alertobj.getAlertDeviceId() == alertDeviceId){
							// match whole ids only, so that e.g. 12 is not found inside "123,"
							if (!("," + spotList).contains("," + String.valueOf(alertobj.getSpotId()) + ",")){
								Log.d("SlidingRightMenuFragment", String.valueOf(alertobj.getSpotId()));
								// Example: with spotList "5,12,", spot 12 is skipped, while spot 2
								// gives "5,12,2,". The trailing comma is kept.
								spotList = spotList + String.valueOf(alertobj.getSpotId());
								spotList = spotList + ",";
							}
						}
					}
				}
				// After detaching, getActivity is null, so the chain stops here and the progress
				// bar is left as it is.
				if (!isAdded()) {
					return;
				}
				UrlBuilder getSpotSetByListUri = new UrlBuilder(
						getActivity(), "/wxengine/rest/spot/getSpotSetByList");
				getSpotSetByListUri.addParameter("spot_list", spotList);
				getSpotSetByListUri.addParameter("alertRequest", "true");
				// MODE_LIST delivers the loaded spots to alertsRefreshed.
				SpotSetRequest spotListRequest = new SpotSetRequest(getActivity(), SpotSetRequest.MODE_LIST, alertsRefreshed);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					spotListRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getSpotSetByListUri);
				} else {
					spotListRequest.execute(getSpotSetByListUri);
				}
			} else {
				Log.d("SlidingRightMenuFragment", "getAlertsFailed");
				hideProgressBar();
			}
		}
	};
	
	private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener() {
		
		@Override
		public void onSpotsLoaded(List<Spot> spots) {
			// The chain ends without opening a screen if the fragment has been detached or the
			// user has signed out.
			if (!isAdded() || !RequestManager.getInstance(getActivity())
					.isSignedIn()) {
				hideProgressBar();
				return;
			}
			
			boolean isExist = false;
			// The first alert for the current spot, whatever its device or active state, opens
			// AlertSetupActivity prefilled with its settings.
			Iterator<Alert> itr = AllAlertsFragment.alertsList.iterator();
			while(itr.hasNext()){
				Alert alertobj = itr.next();
				if(alertobj.getSpotId() == mSpot.getSpotId()){
					isExist = true;
					Intent i = new Intent(getActivity(), AlertSetupActivity.class);
					i.putExtra("_id", alertobj.getSpotId());
					i.putIntegerArrayListExtra("alertDirections", alertobj.getDirections());
					i.putExtra("alertMinThreshold", alertobj.getWindMin());
					i.putExtra("alertMaxThreshold", alertobj.getWindMax());
					i.putExtra("alertTrigger", alertobj.getTrigger());
					i.putExtra("alertFrequency", alertobj.getFrequency());
					i.putExtra("fromHour", alertobj.getFromHour());
					i.putExtra("fromMinute", alertobj.getFromMinute());
					i.putExtra("toHour", alertobj.getToHour());
					i.putExtra("toMinute", alertobj.getToMinute());
					i.putExtra("alertStationName", String.valueOf(alertobj.getAlertName()));
					i.putExtra("alertId", alertobj.getAlertId());
					i.putIntegerArrayListExtra("alertDays", alertobj.getDays());
					i.putExtra("alertEnabled", alertobj.isEnabled());
					startActivity(i);
					break;
				}
			}
			
			// With no matching alert, the setup screen opens for a new alert using mSpotsId and
			// the spot's name.
			if(isExist == false){
				Intent  intent = new Intent(getActivity(), AlertSetupActivity.class);
				intent.putExtra("_id", mSpotsId);
				intent.putExtra("alertStationName", mSpot.getName());
				startActivity(intent);
			}
			
			hideProgressBar();
		}
		
		@Override
		public void onSpotLoadFailed() {
			hideProgressBar();
		}
		
		@Override
		public void onSpotMarkerLoaded(Spot spot) {
		}
		
		@Override
		public void onInfoLoaded(double[] radius_and_center) {
		}
	};

	@Override
	public void showProgressBar() {
		if (isAdded()) {
			// Posting to the UI thread lets this be called from background callbacks. The isAdded
			// check keeps getActivity from being null.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void hideProgressBar() {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

}
