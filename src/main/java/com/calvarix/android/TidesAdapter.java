/*
 * Binds tide events to rows of a sticky-header list and groups them under one header per calendar
 * day. getView fills the event name, time and value text. getHeaderId turns each tide's
 * "yyyy-MM-dd" date into milliseconds, so rows on the same day share an id. getHeaderView formats
 * the same date as a long weekday-and-month label. Both methods parse the date separately with the
 * same input pattern, so the grouping and the label always refer to the same day.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weatherflow.library.data.Tide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TidesAdapter extends ArrayAdapter<Tide> implements StickyListHeadersAdapter {

    private Context context;
    private int viewResource;
    private ArrayList<Tide> items;
    /**
     * Only the row being bound uses this field; each call either sets it to a new holder or
     * reloads it from the recycled view's tag.
     */
    private ViewHolder holder;

    public TidesAdapter(Context context,
                        int viewResourceId,
                        ArrayList<Tide> items) {

        super(context, viewResourceId, items);

        this.context = context;
        this.items = items;
        viewResource = viewResourceId;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Tide row = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With a null parent, layout params on the row's root element are not applied.
            convertView = inflater.inflate(viewResource, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.tideName);
            holder.date = (TextView) convertView.findViewById(R.id.tideDate);
            holder.value = (TextView) convertView.findViewById(R.id.tideValue);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // String.valueOf turns each getter's value into display text, whatever its type.
        holder.name.setText(String.valueOf(row.getEventName()));
        holder.date.setText(String.valueOf(row.getTime()));
        holder.value.setText(String.valueOf(row.getEventValue()));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.tide_detail_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tide_detail_list_header_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String date = items.get(position).getDate();
        // The input parser uses the default locale and time zone and must match the pattern in
        // getHeaderId.
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate;
        try {
            parsedDate = sdfInput.parse(date);
            // This gives the full weekday, the day without a leading zero, the full month name and
            // the year, in the device locale. If parsing fails, the raw date string is shown.
            SimpleDateFormat sdfOutput = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
            date = sdfOutput.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.text.setText(date);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // headers are grouped by the tide's day

        long id = 0l;
        // The id is midnight of that day in milliseconds in the default time zone, so every tide
        // on the same day gets the same id. An unparseable date gives 0, and adjacent rows with
        // equal ids share one header.
        String date = items.get(position).getDate();
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate;
        try {
            parsedDate = sdfInput.parse(date);
            id = parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the list passed to the constructor, which ArrayAdapter also uses as its backing
     * list, so changes show after notifyDataSetChanged.
     */
    public ArrayList<Tide> getItems() {
        return items;
    }

    public static class ViewHolder {
        public TextView name;
        public TextView date;
        public TextView value;
    }

    /**
     * Caches the header's title view so recycled header views skip findViewById.
     */
    class HeaderViewHolder {
        TextView text;
    }

}
