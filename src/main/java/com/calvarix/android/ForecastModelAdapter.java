/*
 * Shows two groups of forecast models in a RecyclerView as one flat list: a "Premium Models"
 * header, the premium models, a "Free Models" header, then the regular models. Positions are
 * mapped to list indices on each call from the current sizes of the two lists, so the item count,
 * the view type and the bind logic must agree on that layout. Bound rows pass either to the
 * caller's click listener or, when an upgrade is available, to a dialog offering the sign-up
 * screen.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weatherflow.library.data.Models;
import com.calvarix.android.activity.SignUpActivityIAP;

import java.util.ArrayList;

public class ForecastModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Both lists are kept by reference, so every position calculation uses their sizes at the
     * moment of the call.
     */
    private ArrayList<Models> regularModels;
    private ArrayList<Models> premiumModels;
    private Context context;
    private View.OnClickListener listener;

    public ForecastModelAdapter(Context context, ArrayList<Models> regularModels, ArrayList<Models> premiumModels, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;

        this.regularModels = regularModels;
        this.premiumModels = premiumModels;
    }

    @Override
    public int getItemCount() {
        // Two extra slots hold the section headers; with 3 premium and 2 regular models the list
        // has 7 rows, with headers at 0 and 4.
        return regularModels.size() + premiumModels.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows get type 2 and model rows -1; with 3 premium models, positions 0 and 4 are
        // headers.
        return (position == 0 || position == premiumModels.size()+1) ? 2 : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Only type -1 gets the item layout, so any other view type is built as a section header.
        if (viewType == -1) {
            view = mInflater.inflate(R.layout.forecast_model_item, null);
            return new ForecastModelRecyclerHolder(view);
        } else {
            view = mInflater.inflate(R.layout.map_mode_section_header, null);
            return new ForecastModelSectionHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Models item;
        if (position==0) {
            ((ForecastModelSectionHolder) holder).sectionTitle.setText("Premium Models");
        } else if (position==(premiumModels.size()+1)) {
            ((ForecastModelSectionHolder) holder).sectionTitle.setText("Free Models");
        } else {
            // Positions 1 through premiumModels.size() are premium rows; position 2 reads premium
            // index 1.
            if (position < premiumModels.size()+1) {
                item = premiumModels.get(position-1);
                // The model ID set further down replaces this tag, so click listeners receive the
                // model ID.
                holder.itemView.setTag(position-1);
                ((ForecastModelRecyclerHolder) holder).premiumIcon.setVisibility(View.VISIBLE);
            } else {
                // Skips the premium rows and both headers: with 3 premium models, position 5 reads
                // regular index 5 - 3 - 2 = 0.
                item = regularModels.get(position-premiumModels.size()-2);
                ((ForecastModelRecyclerHolder) holder).premiumIcon.setVisibility(View.INVISIBLE);
                holder.itemView.setTag(position-2);
            }
            ((ForecastModelRecyclerHolder) holder).title.setText(item.getModelShortName());
            ((ForecastModelRecyclerHolder) holder).subtitle.setText(item.getModelName());
            holder.itemView.setTag(item.getModelID());
            // Every bind sets one of the two listeners, so a recycled holder never keeps the
            // previous row's click action.
            if (!item.getUpgradeAvailable()) {
                holder.itemView.setOnClickListener(listener);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Not cancelable, so the dialog closes only through its two buttons.
                        builder.setMessage(R.string.know_more)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Choosing yes opens the sign-up screen from the
                                                // adapter's context; choosing no just cancels the
                                                // dialog.
                                                context.startActivity(new Intent(context, SignUpActivityIAP.class));
                                            }
                                        })
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                        ;
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
    }

    public class ForecastModelRecyclerHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subtitle;
        public ImageView premiumIcon;

        public ForecastModelRecyclerHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.forecast_title);
            this.subtitle = (TextView) view.findViewById(R.id.forecast_subtitle);
            this.premiumIcon = (ImageView) view.findViewById(R.id.premium_icon);
        }
    }

    public class ForecastModelSectionHolder extends RecyclerView.ViewHolder {

        public TextView sectionTitle;

        public ForecastModelSectionHolder(View view) {
            super(view);
            this.sectionTitle = (TextView) view.findViewById(R.id.section_header_title);
        }
    }
}
