/*
 * Shows a map info balloon for one station: it inflates a title, info text, timestamp and
 * thumbnail, and hides any field the item has no value for. setData fills the views from a
 * CalvaRixOverlayItem and its spot. If the spot has no cached thumbnail, it asks RequestManager to
 * download one and shows a progress bar until a Handler gets the file path. The decoded image is
 * then stored back on the spot, so later calls reuse it, and the attached marker's info window is
 * shown again. Tapping the thumbnail opens the station's detail screen, and the close button hides
 * the balloon's content.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.request.RequestManager;

public class BalloonOverlayView extends FrameLayout {
	
	/**
	 * Inner container that holds the inflated layout; the close button hides only this, so the
	 * outer frame stays attached while the content disappears.
	 */
	private LinearLayout layout;
	private TextView title;
	private TextView snippet;
	private TextView timestamp;
	private ProgressBar mProgress;
	private ImageView mThumbnail;
	private ImageView mArrowIndicator;
	private ImageView mClose;
	private Marker mMarker;
	
	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// Adds 10 px on each side, and the caller's offset as bottom padding lifts the balloon
		// above its marker.
		setPadding(10, 0, 10, balloonBottomOffset);
		
		// Build the balloon UI.
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates straight into layout, so the findViewById lookups below search the newly
		// attached children.
		inflater.inflate(R.layout.balloon_map_overlay, layout);
		title = (TextView) layout.findViewById(R.id.balloon_item_title);
		snippet = (TextView) layout.findViewById(R.id.balloon_item_snippet);
		timestamp = (TextView) layout.findViewById(R.id.balloon_item_timestamp);
		mThumbnail = (ImageView) layout.findViewById(R.id.balloon_thumbnail);
		mArrowIndicator = (ImageView) layout.findViewById(R.id.arrow_indicator);
		mProgress = (ProgressBar) layout.findViewById(R.id.balloon_progressbar);
		mClose = (ImageView) layout.findViewById(R.id.close_img_button);
		// Create the LayoutParams given the view
		LayoutParams params = new LayoutParams(
		   LayoutParams.WRAP_CONTENT,
		   LayoutParams.WRAP_CONTENT);
		// With NO_GRAVITY the content sits at the frame's top-left, inside the padding.
		params.gravity = Gravity.NO_GRAVITY;
		  	 
		addView(layout, params);	
	}
	
	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - The activity context.
	 * @param marker - The marker whose info window is refreshed once the thumbnail loads.
	 */
	public BalloonOverlayView(Context context, Marker marker) {
		super(context);
		// No bottom offset here, because this balloon is drawn as a marker's info window rather
		// than placed above a point.
		setPadding(10, 0, 10, 0);
		
		// Build the balloon UI.
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.balloon_map_overlay, layout);
		title = (TextView) layout.findViewById(R.id.balloon_item_title);
		snippet = (TextView) layout.findViewById(R.id.balloon_item_snippet);
		timestamp = (TextView) layout.findViewById(R.id.balloon_item_timestamp);
		mThumbnail = (ImageView) layout.findViewById(R.id.balloon_thumbnail);
		mArrowIndicator = (ImageView) layout.findViewById(R.id.arrow_indicator);
		mProgress = (ProgressBar) layout.findViewById(R.id.balloon_progressbar);
		mClose = (ImageView) layout.findViewById(R.id.close_img_button);
		// Create the LayoutParams given the view
		LayoutParams params = new LayoutParams(
		   LayoutParams.WRAP_CONTENT,
		   LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		
	    // Only set by this constructor; with the other constructor the thumbnail callback skips
	    // the info-window refresh.
	    this.mMarker = marker;
		
		addView(layout, params);
		
	}

	/**
	 * Sets the view data using the specified overlay item.
	 * 
	 * @param item - The OverlayItem from which to obtain the display data.
	 */
	public void setData(final CalvaRixOverlayItem item) {
		// Starts with the spinner hidden; it is shown again only when a download is needed.
		mProgress.setVisibility(View.GONE);
		mThumbnail.setImageDrawable(item.getSpot().getThumbnail());
		// Makes the content visible again in case the close button hid it for an earlier item.
		layout.setVisibility(View.VISIBLE);
		
		if (item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(View.GONE);
		}	
		
		if (item.getSnippet() != null) {
			snippet.setVisibility(View.VISIBLE);
			// Presence of a snippet only decides visibility; the shown text comes from the spot,
			// formatted with the chosen temperature unit.
			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			mPreferences.getString("wind_speed_unit", "kph").replace("kph", "km/h");
			String temperature = mPreferences.getString("temperature_unit", "C");
			// Maps the stored setting to a one-letter unit: a value equal to the Fahrenheit
			// setting string gives "F" and one equal to the Celsius string gives "C". If neither
			// matches, the stored value passes through unchanged, and an unset preference defaults
			// to "C".
			if (TextUtils.equals(temperature, getContext().getString(R.string.settings_temperature_fahrenheit))) {
				temperature = "F";
			} else if (TextUtils.equals(temperature, getContext().getString(R.string.settings_temperature_celsius))) {
				temperature = "C";
			}
			snippet.setText(item.getSpot().generateInfoText(temperature));
		} else {
			snippet.setVisibility(View.GONE);
		}
		
		if (item.getSpot().getTimestamp() != null) {
			timestamp.setVisibility(View.VISIBLE);
			timestamp.setText(item.getSpot().getFormattedDate());
		} else {
			timestamp.setVisibility(View.GONE);
		}	

		// A missing thumbnail starts an asynchronous download; the views below stay in their
		// loading state until the handler runs.
		if (item.getSpot().getThumbnail() == null) {
				mProgress.setVisibility(View.VISIBLE);
				// Receives the downloaded thumbnail file name and shows it
				final Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						String mFileName = (String) msg.obj;
						Bitmap mBitmap = BitmapFactory.decodeFile(mFileName);
						mThumbnail.setImageBitmap(mBitmap);
						mArrowIndicator.setVisibility(View.VISIBLE);
						mProgress.setVisibility(View.GONE);
						// Caches the drawable on the spot, so the next setData for this spot takes
						// the else branch and makes no new request.
						item.getSpot().setThumbnail(mThumbnail.getDrawable());
						if (mMarker != null) {
							// Google Maps renders an info window as a snapshot, so it must be
							// shown again to pick up the new thumbnail.
							mMarker.showInfoWindow();
						}
						super.handleMessage(msg);
					}
				};
				// Spots of type 101 request with the flag true and all others with false; the same
				// handler gets either result.
				if (item.getSpot().getType() == 101) {
					RequestManager.getInstance(getContext()).getThumbnailGraph(item.getSpot().getSpotId(), true, h);
				}
				else {
					RequestManager.getInstance(getContext()).getThumbnailGraph(item.getSpot().getSpotId(), false, h);
				}
				
		} else {
			mThumbnail.setImageDrawable(item.getSpot().getThumbnail());
			// A null or zero-height drawable would collapse the thumbnail, so it is given a fixed
			// 255×120 px size. The cast requires the thumbnail's parent in the layout to be a
			// RelativeLayout.
			if (mThumbnail.getDrawable() == null || mThumbnail.getDrawable().getMinimumHeight() == 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mThumbnail.getLayoutParams();
				params.width = (int) (255);
				params.height = (int) (120);
				mThumbnail.setLayoutParams(params);
			}
			mArrowIndicator.setVisibility(View.VISIBLE);
		}

		mThumbnail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), StationDetailActivity.class);
				i.putExtra("_id", item.getSpot().getSpotId());
				// REORDER_TO_FRONT brings an existing detail activity forward instead of stacking
				// a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(i);
			}
		});

		// Hides only the inner layout; the next setData makes it visible again.
		mClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
			}
		});
	}
}
