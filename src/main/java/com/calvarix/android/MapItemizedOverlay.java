/*
 * Turns a list of spots into map overlay items, each with its own marker drawable, and shows a
 * shared balloon view when an item is tapped. The constructor builds overlayItems in the same
 * order as the spots. ItemizedOverlay's populate reads them through size and createItem, so
 * populateAll must be called before items appear. onTap creates the balloon once and reuses it,
 * fills it through setData, and wires a touch listener. That listener reaches onBalloonTap, which
 * opens the station detail screen for the same index.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.Spot;

import java.util.ArrayList;

public class MapItemizedOverlay extends  ItemizedOverlay<CalvaRixOverlayItem> {
	public static final int GEO_FACTOR = 1;

	private Context mContext;
	
	/**
	 * Indexed in parallel with overlayItems; size and onBalloonTap read this list while createItem
	 * reads the other, so both must stay the same length and order.
	 */
	ArrayList<Spot> items;

	private BalloonOverlayView balloonView;
	private View clickRegion;
	/**
	 * Read only when the balloon is first created, so calling setBalloonBottomOffset later does
	 * not move an existing balloon.
	 */
	private int viewOffset;
	private GeoPoint gp;
	private GoogleMap mapView;
	private BitmapDrawable markerDrawable;
	final Paint p = new Paint();
	Bitmap[] arrows;
	GeoPoint[] positions;
	
	ArrayList<CalvaRixOverlayItem> overlayItems = new ArrayList<CalvaRixOverlayItem>();
	
	final Paint fillPaint = new Paint();
	final Paint strokePaint = new Paint();

	public MapItemizedOverlay(Context context, ArrayList<Spot> spots, Drawable defaultMarker, GoogleMap mapView) {
		// boundCenter sets the default marker's bounds so that it is centered on each item's
		// point.
		super(boundCenter(defaultMarker));
		
		this.mapView = mapView;
		viewOffset = 0;
		
		mContext = context; 
		this.items = spots;

		if(markerDrawable != null) {
			markerDrawable.getBitmap().recycle();
			markerDrawable=null;
		}
		MarkerDrawable md = new MarkerDrawable();
		for(Spot s : spots) {
			gp = locationToGeoPoint((s.getLongitude()), (s.getLatitude()));
			CalvaRixOverlayItem o = new CalvaRixOverlayItem(gp, s);
			// Each spot gets its own drawable from MarkerDrawable, built with a 0f argument.
			markerDrawable = md.getDrawable(mContext, s, 0f);

			// boundCenter changes the drawable's bounds in place, so ignoring its return value
			// still centers the marker.
			boundCenter(markerDrawable);
			o.setMarker(markerDrawable);
			overlayItems.add(o);
		}
	}
	
    @Override
    protected CalvaRixOverlayItem createItem(int i) {
      return overlayItems.get(i);
    }

	/**
	 * populate calls this and then createItem for each index from 0 to size - 1.
	 */
	public int size() {
		return items.size();
    }
	
    protected boolean onBalloonTap(int index) {
    	Intent i = new Intent(mContext, StationDetailActivity.class);
		// Uses the same index as the tapped overlay item, which relies on items and overlayItems
		// being parallel.
		i.putExtra("_id", items.get(index).getSpotId());
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mContext.startActivity(i);
        return true;
    }
	
	public static GeoPoint locationToGeoPoint(double longitude, double latitude) {
		  // Takes longitude first but passes latitude first to GeoPoint. The int casts drop any
		  // fractional part.
		  GeoPoint g = new GeoPoint((int)(latitude * 1.0),(int)(longitude * 1.0));
		  return g;
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Forwards every draw pass with shadow set to false.
		super.draw(canvas, mapView, false);
    }
	
	/* Shows the balloon for the tapped item, reusing the balloon view
	 * once it has been created.
	 */
	@Override
	protected final boolean onTap(int index) {
		final int thisIndex = index;
		CalvaRixOverlayItem item = createItem(index);
		GeoPoint point = item.getPoint();
		boolean isRecycled;

	    // The first tap creates the balloon and its click region; later taps reuse both, and only
	    // reused balloons get new layout params.
	    if (balloonView == null) {
	    	// Inflate new balloon view
	        balloonView = new BalloonOverlayView(mContext, viewOffset);
	        clickRegion = balloonView.findViewById(R.id.balloon_main_layout);
	        isRecycled = false;
	    } else {
	    	isRecycled = true;
	    }
	    
   
	    
	    // Hidden while setData swaps its content, then shown again once the touch listener is set.
	    balloonView.setVisibility(View.GONE);
  
	   
	    // Setup up views with item details
	    balloonView.setData(createItem(index));
	   
	    
	    // Setupup view layout params 
	    MapView.LayoutParams params = new MapView.LayoutParams(
	       MapView.LayoutParams.WRAP_CONTENT,
	       MapView.LayoutParams.WRAP_CONTENT,
	       point,
	       MapView.LayoutParams.BOTTOM_CENTER);
	    // MODE_MAP anchors the balloon to the geographic point at its bottom-center, so it moves
	    // with the map.
	    params.mode = MapView.LayoutParams.MODE_MAP;
	    
	  	setBalloonTouchListener(thisIndex);
	    balloonView.setVisibility(View.VISIBLE);
	      
	    if (isRecycled) {
	    	balloonView.setLayoutParams(params);
	    } 
	    
	    return true;
	} 
	
	/*
	 * Exposes populate() so that callers can populate the 
	 * list of CalvaRixOverlayItems 
	 */
	public void populateAll() {
		populate();
	}
	
	// Hides balloon if one is visible
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
		
	/*
	 *  respond to view tap event
	 */
	private void setBalloonTouchListener(final int thisIndex) {

	  try {
	    // getDeclaredMethod looks only at the runtime class, so a subclass that does not redeclare
	    // onBalloonTap throws NoSuchMethodException and gets no listener.
	    this.getClass().getDeclaredMethod("onBalloonTap", int.class);

	      // if here, the class declares onBalloonTap()
	      clickRegion.setOnTouchListener(new View.OnTouchListener() {     
	        public boolean onTouch(View v, MotionEvent event) {
	        	// Walks two parents up from the touched view to find the balloon's main layout,
	        	// whose background shows the pressed state.
	        	View l =  ((View) v.getParent().getParent()).findViewById(R.id.balloon_main_layout);
	        	Drawable d = l.getBackground();

	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                int[] states = {android.R.attr.state_pressed};
	                // setState returns true only when the state actually changed, so the redraw is
	                // skipped otherwise.
	                if (d.setState(states)) {
	                	d.invalidateSelf();
	                }
	                return true;
	            } else if (event.getAction() == MotionEvent.ACTION_UP) {
	                int newStates[] = {};
	                if (d.setState(newStates)) {
	                    d.invalidateSelf();
	                }
	                // call overridden method
	                onBalloonTap(thisIndex);
	                return true;
	            } else {
	                // Returning false for other actions, such as moves, leaves the event to other
	                // handlers.
	                return false;
	            }
	        }           
	      });
	  } catch (SecurityException e) { 
	    // On a reflection SecurityException the error is logged and no listener is attached.
	    Log.e("MapItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
	    return;
	  } catch (NoSuchMethodException e) {
	    // if here, the class does not declare onBalloonTap(), 
	    // so no touch listener is set
	    return;
	  }
	}
	
	public void setBalloonBottomOffset(int pixels) {
	    viewOffset = pixels;
	}

	public BitmapDescriptor getImage() {
		return null;
	}
}
