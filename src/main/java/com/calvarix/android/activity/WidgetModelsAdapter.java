/*
 * Renders each Models item in a list as a row whose single text view shows the item's short model
 * name. getView inflates the layout resource given to the constructor only when no recycled view
 * arrives, then, for new and recycled rows alike, builds a fresh SpotViewHolder, binds it through
 * initHolder and writes the name.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weatherflow.library.data.Models;
import com.calvarix.android.R;
import com.calvarix.android.SpotViewHolder;

import java.util.List;

public class WidgetModelsAdapter extends ArrayAdapter<Models> {

	private Activity activity;
	private int viewResource;
	/**
	 * Shared across calls and overwritten by every getView, so it only refers to the row bound
	 * most recently.
	 */
	private SpotViewHolder holder;
	private SharedPreferences mPreferences;

	public WidgetModelsAdapter(Activity activity, int resource, List<Models> objects) {
        super(activity, resource, objects);
        this.activity = activity;
        this.viewResource = resource;
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void initHolder(View view, SpotViewHolder holder) {
    	
    	holder.name = (TextView)view.findViewById(R.id.widget_spot_name);
    	
    	view.setTag(holder);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	
    	Models model = getItem(position);
        
    	if (convertView == null) {
    		
    		holder = new SpotViewHolder();
    		
    		convertView = inflater.inflate(viewResource, null);
    		
    		initHolder(convertView, holder);
    	}else{
    		
        	// A recycled row gets a new holder too; the holder already in its tag is replaced, not
        	// read back.
        	holder = new SpotViewHolder();
        	
    		initHolder(convertView, holder);
    	}
    	
    	holder.name.setText(model.getModelShortName());

        return convertView;
    }
}
