/*
 * Backs a five-row side menu for one selected spot. Row 0 is a status row: it shows a marker
 * bitmap and text fields that setInfo fills from a Spot, namely wind, rounded temperatures and
 * pressure, and the age of the reading. Rows 1–4 have fixed titles, and a click on them opens the
 * graph, forecast table, tide list or metadata screen with extras read from that same Spot, which
 * only setInfo assigns. getView recycles row views through a tagged ViewHolder, so each of its two
 * branches resets the visibility and icon size that the other branch may have changed.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvarix.android.activity.MetadataActivity;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.ScrollingGraphViewActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RightSideMenuAdapter extends BaseAdapter {

    /**
     * Built once by initItems; each item's id equals its position, and getItemId returns it and
     * the click switch keys on it.
     */
    private ArrayList<RightSideMenuItem> items;
    private LayoutInflater mInflater;
    private Context context;
    private IFragmentLoader fragmentLoader;
    private IStartActivityListener startActivityListener;

    public RightSideMenuAdapter(Context context, IFragmentLoader listener, IStartActivityListener activityListener) {

        this.context = context;
        this.fragmentLoader = listener;
        this.startActivityListener = activityListener;
        items = new ArrayList<>();
        // The field initialisers have already set mDetailWind, mDetailConditions and mTime to "",
        // so item 0 stores empty strings. getView reads the fields directly for row 0 instead.
        initItems();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Assigned after initItems, which does not need it; setInfo reads the temperature unit
        // from it.
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Adds the rows in display order with ids 0 to 4; rows 1–4 take their titles from string
     * resources and have empty descriptions and bottom texts.
     */
    private void initItems() {
        RightSideMenuItem item = new RightSideMenuItem();
        item.setId(0)
                .setIconId(R.drawable.map_arrow)
                .setTitle(mDetailWind)
                .setDescription(mDetailConditions)
                .setBottomTxt(mTime);
        items.add(item);


        // -- Wind graph menu
        item = new RightSideMenuItem();
        item.setId(1)
                .setIconId(R.drawable.container_wind)
                .setTitle(context.getResources().getString(R.string.wind_graph))
                .setDescription("")
                .setBottomTxt("");
        items.add(item);

        // -- forecast table menu
        item = new RightSideMenuItem();
        item.setId(2)
                .setIconId(R.drawable.container_fx)
                .setTitle(context.getResources().getString(R.string.forecast_table))
                .setDescription("")
                .setBottomTxt("");
        items.add(item);

        // -- tide menu
        item = new RightSideMenuItem();
        item.setId(3)
                .setIconId(R.drawable.container_tides)
                .setTitle(context.getResources().getString(R.string.nearby_tide_spots))
                .setDescription("")
                .setBottomTxt("");
        items.add(item);

        // -- metadata menu
        item = new RightSideMenuItem();
        item.setId(4)
                .setIconId(R.drawable.container_metadata)
                .setTitle(context.getResources().getString(R.string.metadata))
                .setDescription("")
                .setBottomTxt("");
        items.add(item);
    }

    @Override
    public int getCount() {
        // Always five, as only initItems adds to items.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Holds the row's child views and is stored on the row with setTag, so a recycled row skips
     * the findViewById lookups.
     */
    public class ViewHolder {
        public TypefacedTextView title, description, bottomText;
        public ImageView leftIcon, rightIcon;
        public View view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RightSideMenuItem item = (RightSideMenuItem) getItem(position);
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so one is inflated with a new
        // holder; otherwise the holder is taken from the recycled row's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_right_side_menu, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TypefacedTextView) convertView.findViewById(R.id.title);
            viewHolder.description = (TypefacedTextView) convertView.findViewById(R.id.description);
            viewHolder.bottomText = (TypefacedTextView) convertView.findViewById(R.id.bottomTxt);

            viewHolder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
            viewHolder.rightIcon = (ImageView) convertView.findViewById(R.id.rightIcon);
            viewHolder.view = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rows 1–4 show these item texts, while row 0 overwrites them below with the live fields.
        viewHolder.title.setText(item.getTitle());

        viewHolder.description.setText(item.getDescription());
        viewHolder.bottomText.setText(item.getBottomTxt());
        viewHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(item.getIconId()));
        // Row 0 replaces this selector background with a flat dark gray.
        convertView.setBackgroundResource(R.drawable.btn_slide_menu);
        if (item.getId() == 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
            viewHolder.title.setText(mDetailWind);
            viewHolder.description.setText(mDetailConditions);
            viewHolder.bottomText.setText(mTime);

            final MarkerDrawable markerDrawable = new MarkerDrawable();
            BitmapDrawable bit = markerDrawable.getDrawableForList(context, mSpot);

            viewHolder.leftIcon.setImageDrawable(bit);

            // Sizes the left icon to the marker bitmap's own pixel width and height instead of the
            // layout's fixed size.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.leftIcon.getLayoutParams();
            lp.width = bit.getBitmap().getWidth();
            lp.height = bit.getBitmap().getHeight();
            viewHolder.leftIcon.setLayoutParams(lp);
            viewHolder.rightIcon.setVisibility(View.GONE);
            // Set explicitly because the recycled view may have come from rows 1–4, where these
            // are GONE.
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.bottomText.setVisibility(View.VISIBLE);
        } else {
            // Set explicitly because the recycled view may have come from row 0, where this icon
            // is GONE and the left icon has the marker's size (the layout's is 32dp).
            viewHolder.rightIcon.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.leftIcon.getLayoutParams();
            // Converts 32dp to pixels; for example, density 1.5 gives Math.round(48.0) = 48, and
            // density 2 gives 64.
            lp.width = lp.height = Math.round(32 * context.getResources().getDisplayMetrics().density);
            viewHolder.leftIcon.setLayoutParams(lp);
            viewHolder.title.setText(item.getTitle());
            // An empty description hides that line, and all of rows 1–4 have empty descriptions
            // from initItems.
            if (TextUtils.isEmpty(item.getDescription())) {
                viewHolder.description.setVisibility(View.GONE);
            }
            viewHolder.bottomText.setVisibility(View.GONE);
        }

        // A new listener replaces the old one each time a row is bound, so a recycled view acts
        // for its current item; an id with no case, such as row 0, does nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (item.getId()) {
                    case 1:
                        // Each case reads mSpot at click time, so it uses the spot from the latest
                        // setInfo call.
                        Intent scrollingIntent = new Intent(context, ScrollingGraphViewActivity.class);

                        scrollingIntent.putExtra("_id", mSpot.getSpotId());
                        scrollingIntent.putExtra("spotName", mSpot.getName());
                        context.startActivity(scrollingIntent);

                        break;
                    case 2:
                        Intent scrollingFxIntent = new Intent(context, ScrollingForecastTableViewActivity.class);

                        scrollingFxIntent.putExtra("_id", mSpot.getSpotId());
                        scrollingFxIntent.putExtra("spotName", mSpot.getName());
                        context.startActivity(scrollingFxIntent);
                        break;
                    case 3:
                        // The tide list gets the spot's coordinates rather than its id.
                        Intent tidesIntent = new Intent(context, TideListActivity.class);
                        tidesIntent.putExtra("spotLat", mSpot.getLatitude());
                        tidesIntent.putExtra("spotLon", mSpot.getLongitude());
                        tidesIntent.putExtra("spotName", mSpot.getName());
                        context.startActivity(tidesIntent);
                        break;
                    case 4:
                        Intent metadataIntent = new Intent(context, MetadataActivity.class);
                        metadataIntent.putExtra("spotName", mSpot.getName());
                        metadataIntent.putExtra("spotSourceMessage", mSpot.getSourceMessage());
                        context.startActivity(metadataIntent);
                        break;
                }
            }
        });

        return convertView;
    }

    private String mDetailGeneral;
    private String mPpressure;
    private String mTemperature;
    private String mDetailWind = "", mDetailConditions = "", mTime = "";
    private Spot mSpot;
    private SharedPreferences mPreferences;

    /**
     * Stores the spot and recomputes the three texts row 0 shows; nothing here redraws the list,
     * so the new texts appear the next time getView binds row 0.
     */
    public void setInfo(Spot spot) {
        this.mSpot = spot;
        // Unit letter from the default shared preferences, "C" when unset; it is upper-cased when
        // shown.
        mTemperature = mPreferences.getString("temperature_unit", "C");
        mPpressure = "mbar";

        // Cleared first so no text carries over from a previous spot. Each part is appended only
        // if its rounded value is non-zero; for example, air 18.6 and water 0.3 give "Air: 19 °C
        // " with no water part.
        mDetailConditions = "";
        {
            // If a getter throws partway through, the parts already appended are kept.
            try {
                if (doubleToInt(mSpot.getAirTemp()) != 0) {
                    mDetailConditions = mDetailConditions + "Air: " + doubleToInt(mSpot.getAirTemp()) + " °" + mTemperature.toUpperCase() + "   ";
                }

                if (doubleToInt(mSpot.getWaterTemp()) != 0) {
                    mDetailConditions = mDetailConditions + "Water: " + doubleToInt(mSpot.getWaterTemp()) + " °" + mTemperature.toUpperCase() + "   ";
                }

                if (doubleToInt(mSpot.getPressure()) != 0) {
                    // The pressure unit follows the number with no space, as in "Pressure:
                    // 1013mbar".
                    mDetailConditions = mDetailConditions + "Pressure: " + doubleToInt(mSpot.getPressure()) + mPpressure;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        try {
            // Age of the reading in milliseconds; if this block throws, mTime keeps its previous
            // value.
            long diff = System.currentTimeMillis() - mSpot.getTimestamp().getTime();
            long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
            if (diffHours > 0) {
                // Minutes left over after the whole hours; for example, 5,400,000 ms gives 1 hour
                // and 90 - 60 = 30 minutes, shown as "1 h 30 min ago".
                long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff) - (60 * diffHours);

                mTime = String.format("%d h %d min ago",
                        diffHours, diffMinutes);

            } else {
                // Under one hour only minutes are shown; for example, 2,700,000 ms gives "45 min
                // ago".
                mTime = String.format("%d min ago",
                        TimeUnit.MILLISECONDS.toMinutes(diff));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback that stays in place if building the wind text below throws.
        mDetailWind = "Not Available";
        try {
            mDetailWind = mSpot.getWindDesc() + " (" + mSpot.getWindDirectionDeg() + "°)";

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Casts to float and rounds half up to an int; for example, 2.5 gives 3, -2.5 gives -2 and 0.4
     * gives 0, which setInfo treats as a value to leave out.
     */
    private static int doubleToInt(double num) {

        return Math.round((float) num);
    }

}
