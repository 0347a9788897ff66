/*
 * Shows a list of widget spots by putting each entry's spot name into the widget_spot_name text
 * view of the given row layout. getView casts each item to Spot, so every item in the list must be
 * a Spot.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;

import java.util.List;

public class WidgetSpotAdapter extends ArrayAdapter<SpotListItem>
{
	private Activity activity;
	private int viewResource;
	/**
	 * Holds only the holder made by the most recent getView call.
	 */
	private SpotViewHolder holder;
	private	SharedPreferences mPreferences;

	public WidgetSpotAdapter(Activity activity, final int viewResource, List<SpotListItem> items)
	{
		super(activity, viewResource, items);
		this.activity = activity;
		this.viewResource = viewResource;
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private void initHolder(View v, SpotViewHolder holder)
	{
		holder.name = (TextView)(v.findViewById(R.id.widget_spot_name));

		v.setTag(holder);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Any item that is a SpotListItem but not a Spot throws ClassCastException here.
		Spot spotItem = (Spot) this.getItem(position);

		View v = null;
		if(convertView == null)
		{
			holder = new SpotViewHolder();
			v = inflater.inflate(this.viewResource, null);
			initHolder(v, holder);
		}
		else
		{
			v = convertView;
			// A recycled view also gets a new holder, so findViewById runs again and the view's
			// tag is replaced.
			holder = new SpotViewHolder();
			initHolder(v, holder);
		}
		String spotName = spotItem.getName();
		
		holder.name.setText(spotName);

		return v;
	}
}
