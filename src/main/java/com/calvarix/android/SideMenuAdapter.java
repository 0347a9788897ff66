/*
 * Builds the side navigation menu and turns taps into screen changes. initItems fills the item
 * list in a fixed order: the Briefings entry depends on the "primary_activity" preference, and the
 * Sign out entry depends on a signed-in user. getView binds each entry to one of two buttons and
 * marks as selected the entry whose id equals currentItemId. A tap either hands off to the
 * save-map dialog listener, parking the item in a static field, or goes to doClick. doClick stores
 * the id in default shared preferences under "currentSelectedMenuItem", asks the fragment loader
 * for the matching screen and then hides the menu through the start-activity listener. The
 * constructor reads the same preference back, so the highlight is restored when the adapter is
 * rebuilt.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weatherflow.library.WFHelper;
import com.weatherflow.library.data.User;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.alerts.TopLevelAlertsConfigurationFragment;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.ProForecastFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;

/**
 * Side menu adapter
 */

public class SideMenuAdapter extends BaseAdapter {

    /**
     * The activity supplies strings and preferences, the fragment manager used for the map check,
     * and the context for dialogs and started activities.
     */
    private FragmentActivity context;
    private ArrayList<SideMenuItem> items;
    private LayoutInflater mInflater;
    private IFragmentLoader fragmentLoader;
    private IStartActivityListener startActivityListener;
    private ISaveMapDialogListener saveMapListener;
    /**
     * The button currently drawn as selected. It is kept so the old button can be unselected when
     * the highlight moves, because the list view recycles row views.
     */
    private View currentHighlided;
    /**
     * The item tapped while map settings were unsaved. Being static, it is shared by every adapter
     * instance, and doClick reads it when isReset is true.
     */
    private static SideMenuItem sSideMenuItem;
    /**
     * This is a SideMenuItem id constant, not a list position. getView compares it with each
     * item's id.
     */
    private int currentItemId;

    public SideMenuAdapter(FragmentActivity context,
                           IFragmentLoader fragmentLoader,
                           IStartActivityListener startActivityListener,
                           ISaveMapDialogListener saveMapListener) {
        this.context = context;
        this.fragmentLoader = fragmentLoader;
        this.startActivityListener = startActivityListener;
        this.saveMapListener = saveMapListener;
        items = new ArrayList<>();
        initItems();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A missing preference gives 0, which is FAVORITE_LIST_ID, so Favorites is highlighted
        // until something else is chosen.
        currentItemId = PreferenceManager.getDefaultSharedPreferences(context).getInt("currentSelectedMenuItem", 0);

    }

    /**
     * The list is cleared first, so calling this again rebuilds the entries rather than appending
     * duplicates. This method does not notify the list view itself.
     */
    public void initItems() {

        items.clear();
        SideMenuItem item;
        item = new SideMenuItem();
        SdkUtils.shouldShowUpgrade(context);


        //      Pages
        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.favorites))
                .setId(SideMenuItem.FAVORITE_LIST_ID)
                .setIcon(R.drawable.menu_star)
                .setNeedHeader(false);
        items.add(item);

        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.wind_list))
                .setId(SideMenuItem.WIND_LIST_ID)
                .setIcon(R.drawable.menu_wind_list)
                .setNeedHeader(false);
        items.add(item);

        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.wind_observations))
                .setId(SideMenuItem.OBSERVATION_ID)
                .setIcon(R.drawable.menu_map)
                .setNeedHeader(false);
        items.add(item);

        // Briefings is added unless "primary_activity" equals the settings_activity_other string,
        // ignoring case. A missing preference defaults to "Fish" and is compared the same way.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getString("primary_activity", "Fish").equalsIgnoreCase(context.getString(R.string.settings_activity_other))) {
            item = new SideMenuItem();
            item.setTitle(context.getString(R.string.briefings))
                    .setId(SideMenuItem.BRIEFING_ID)
                    .setIcon(R.drawable.menu_op_forecast)
                    .setNeedHeader(false);
            items.add(item);
        }

        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.alerts))
                .setId(SideMenuItem.ACTIVE_ALERT_ID)
                .setIcon(R.drawable.menu_notification)
                .setNeedHeader(false);
        items.add(item);

        // Storm tracker has needHeader set, so getView shows its header text above the row.
        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.storm_tracker))
                .setId(SideMenuItem.STORM_TRACKER)
                .setIcon(R.drawable.menu_storm)
                .setNeedHeader(true)
                .setHeader("");
        items.add(item);

        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.search))
                .setId(SideMenuItem.SEARCH_ID)
                .setIcon(R.drawable.menu_magnifier)
                .setNeedHeader(false);
        items.add(item);

        item = new SideMenuItem();
        item.setTitle(context.getString(R.string.setup_and_help))
                .setId(SideMenuItem.SETUP_ID)
                .setIcon(R.drawable.menu_gear)
                .setNeedHeader(false);
        items.add(item);

        // Sign out is listed only when both a user object exists and the request manager reports a
        // signed-in session.
        if (RequestManager.getInstance(context).getUser() != null && RequestManager.getInstance(context).isSignedIn()) {
            item = new SideMenuItem();
            item.setTitle(context.getString(R.string.SignOut)).setId(SideMenuItem.SIGN_OUT).setIcon(R.drawable.menu_signout).setNeedHeader(true).setHeader("");
            items.add(item);
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The item's id constant is returned rather than the position, so ids stay stable when
     * optional entries are absent. For example, without Briefings, Alerts sits at position 3 but
     * its id is still 10.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when there is no recycled view; its ViewHolder is stored in
        // the tag and reused on later calls.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.item_side_menu, parent, false);
            holder = new ViewHolder();

            holder.button = (Button) convertView.findViewById(R.id.button);
            holder.textView = (TypefacedTextView) convertView.findViewById(R.id.header);
            holder.image = (ImageView) convertView.findViewById(R.id.menu_icon);
            holder.grayButton = (Button) convertView.findViewById(R.id.button_gray);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        final SideMenuItem item = (SideMenuItem) getItem(position);

        // The style is chosen by comparing the title with localized strings, not by id. Storm
        // tracker, Search, Setup and Sign out use the gray button and every other entry uses the
        // main button. The unused button is made INVISIBLE, so it still takes up space.
        if(item.getTitle().equals(context.getString(R.string.storm_tracker))){
            holder.button.setVisibility(View.INVISIBLE);
            holder.grayButton.setVisibility(View.VISIBLE);
            holder.grayButton.setText(item.getTitle());
        }else if(item.getTitle().equals(context.getString(R.string.search))){
            holder.button.setVisibility(View.INVISIBLE);
            holder.grayButton.setVisibility(View.VISIBLE);
            holder.grayButton.setText(item.getTitle());
        }else if(item.getTitle().equals(context.getString(R.string.setup_and_help))){
            holder.button.setVisibility(View.INVISIBLE);
            holder.grayButton.setVisibility(View.VISIBLE);
            holder.grayButton.setText(item.getTitle());
        }else if(item.getTitle().equals(context.getString(R.string.SignOut))){
            holder.button.setVisibility(View.INVISIBLE);
            holder.grayButton.setVisibility(View.VISIBLE);
            holder.grayButton.setText(item.getTitle());
        }else {
            holder.button.setVisibility(View.VISIBLE);
            holder.grayButton.setVisibility(View.INVISIBLE);

            holder.button.setText(item.getTitle());
        }

        holder.image.setImageResource(item.getIcon());

        // A row shows the header text only when its item asks for one; otherwise the header is
        // GONE and takes no space.
        if (item.isNeedHeader()) {
            holder.textView.setText(item.getHeaderTitle());
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        // Both buttons are cleared first, because a recycled view may still carry the selected
        // state of the row it showed before.
        holder.button.setSelected(false);
        holder.grayButton.setSelected(false);

        Log.d("last save current ", "name " + item.getTitle() + " id " + item.getId() + " currentItemId " + currentItemId);
        // The previously highlighted button is unselected before the highlight moves to whichever
        // button of this row is visible.
        if (item.getId() == currentItemId) {
            if (currentHighlided != null) {//restore color
                currentHighlided.setSelected(false);
            }

            if(holder.button.getVisibility() == View.VISIBLE){
                holder.button.setSelected(true);
                currentHighlided = holder.button;
            }else{
                holder.grayButton.setSelected(true);
                currentHighlided = holder.grayButton;
            }
        }

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When map settings have changed and the map fragment fills R.id.root, navigation
                // is deferred. The item is parked in sSideMenuItem and the save-map dialog is
                // shown instead.
                if (UniversalMapFragment.sSettingsChanged && context.getSupportFragmentManager().findFragmentById(R.id.root)instanceof UniversalMapFragment ) {
                    sSideMenuItem = item;
                    saveMapListener.onShowDialog();

                } else {
                    doClick(item, false);
                }

            }
        });

        // The gray button follows the same rule as the main button, so both styles behave alike
        // when tapped.
        holder.grayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UniversalMapFragment.sSettingsChanged && context.getSupportFragmentManager().findFragmentById(R.id.root)instanceof UniversalMapFragment  ) {
                    sSideMenuItem = item;
                    saveMapListener.onShowDialog();

                } else {
                    doClick(item, false);
                }

            }
        });

        return convertView;
    }

    public View getCurrentHighlidedView(){
        return currentHighlided;
    }

    /**
     * The view must be a row built by getView, because its tag is cast to ViewHolder. Passing null
     * clears the highlight. The given id is also saved to preferences.
     */
    public void setCurrentHighlidedView(View view, int currentItemId){
        if (currentHighlided != null) {//restore color
            currentHighlided.setSelected(false);
        }

        if(view!= null){
            if(((ViewHolder)view.getTag()).button.getVisibility() == View.VISIBLE){
                currentHighlided = ((ViewHolder)view.getTag()).button;
            }else{
                currentHighlided = ((ViewHolder)view.getTag()).grayButton;

            }
        }else{
            currentHighlided = null;

        }

        if (currentHighlided != null) {
            currentHighlided.setSelected(true);

        }

        this.currentItemId = currentItemId;
        saveCurrentSelectedPosition();
    }

    private void saveCurrentSelectedPosition(){
        Log.d("last save current",currentItemId+"");
        // commit() writes synchronously and blocks the calling thread until the value is stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("currentSelectedMenuItem", currentItemId).commit();
    }


    /**
     * When isReset is true, the parked sSideMenuItem is used and the argument is ignored. Sign out
     * is never saved as the current entry, so the highlight stays on the previous page.
     */
    public void doClick(final SideMenuItem sideMenuItem, boolean isReset) {
        SideMenuItem item;
        if(isReset){
            item = sSideMenuItem;
        }else{
            item = sideMenuItem;

        }
        if (item.getId() != SideMenuItem.SIGN_OUT) {
            currentItemId = item.getId();
            saveCurrentSelectedPosition();
        }

        // map type passed to UniversalMapFragment for the map menu entries
        int clickedMapType = 0;

        // For example, FORECAST_ID gives 2. OBSERVATION_ID is not in this chain, so it keeps 0.
        if (item.getId() == SideMenuItem.ONSITE_REPORT_ID) {
            clickedMapType = 1;
        } else if (item.getId() == SideMenuItem.FORECAST_ID) {
            clickedMapType = 2;
        } else if (item.getId() == SideMenuItem.NOWCAST_ID) {
            clickedMapType = 4;
        } else if (item.getId() == SideMenuItem.RADAR_PRECIPITATION_ID) {
            clickedMapType = 5;
        } else if (item.getId() == SideMenuItem.SATELLITE_CLOUDS_ID) {
            clickedMapType = 6;
        } else if (item.getId() == SideMenuItem.SEA_SURFACE_ID) {
            clickedMapType = 7;
        }

        // Every id defined in SideMenuItem has a case here.
        switch (item.getId()) {

            case SideMenuItem.FAVORITE_LIST_ID:
                fragmentLoader.replaceFragment(new FavoriteListFragment());
                break;

            case SideMenuItem.SETUP_ID:
                fragmentLoader.replaceFragment(new SettingsFragment());
                break;

            case SideMenuItem.SEA_SURFACE_ID:
            case SideMenuItem.CONFIG_ALERT_ID:

                // Sea surface and alert configuration need a signed-in session. Otherwise a dialog
                // appears whose Sign in button opens Settings and whose Cancel button only
                // dismisses it. When signed in, CONFIG_ALERT_ID opens ActiveAlertsFragment and
                // SEA_SURFACE_ID opens map type 7.
                if (!RequestManager.getInstance(context).isSignedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.MembershipRequired);
                    builder.setMessage(R.string.NeedToBeSignedInAlerts);
                    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            fragmentLoader.replaceFragment(new SettingsFragment());
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    if(item.getId() == SideMenuItem.ACTIVE_ALERT_ID){
                        fragmentLoader.replaceFragment(new ActiveAlertsFragment());
                    }else if(item.getId() == SideMenuItem.CONFIG_ALERT_ID){
                        fragmentLoader.replaceFragment(new ActiveAlertsFragment());
                    }else {
                        fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));

                    }
                }
                break;
            // The Alerts menu entry opens the top-level alert configuration screen, with no
            // sign-in check.
            case SideMenuItem.ACTIVE_ALERT_ID:
                fragmentLoader.replaceFragment(new TopLevelAlertsConfigurationFragment());
                break;
            case SideMenuItem.WIND_LIST_ID:
                // wind_list_mode chooses the source. Mode 1 uses a saved, non-blank search term;
                // mode 2 uses the last latitude and longitude when both are nonzero. Every other
                // case uses the device location, so last_lat 0 with last_lon 5 also falls back to
                // location.
                int windListMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("wind_list_mode", 0);
                WindListFragment windListFragment;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (windListMode == 1) {

                    String searchTerm = prefs.getString("searchTerm", "");
                    if (!searchTerm.equals("")) {
                        windListFragment = WindListFragment.newSearchTermInstance(searchTerm);

                    } else {
                        windListFragment = WindListFragment.newUseLocationInstance();

                    }
                } else if (windListMode == 2) {
                    float lastLat = prefs.getFloat("last_lat", 0);
                    float lastLon = prefs.getFloat("last_lon", 0);
                    if (lastLat != 0 && lastLon != 0) {
                        windListFragment = WindListFragment.newUseLatLonInstance(lastLat, lastLon);

                    } else {
                        windListFragment = WindListFragment.newUseLocationInstance();

                    }


                } else {
                    windListFragment = WindListFragment.newUseLocationInstance();

                }
                fragmentLoader.replaceFragment(windListFragment);
                break;
            case SideMenuItem.LIVE_WIND_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(13));
                break;
            case SideMenuItem.NEARBY_ID:
                SharedPreferences spotListPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Nearby also sets wind_list_mode to 2, so a later Wind list opens at the last
                // coordinates. Missing coordinates are passed as 0.
                spotListPrefs.edit().putInt("wind_list_mode", 2).apply();
                fragmentLoader.replaceFragment(NearByFragment.newUseLatLonInstance(spotListPrefs.getFloat("last_lat", 0), spotListPrefs.getFloat("last_lon", 0)));
                break;
            case SideMenuItem.OBSERVATION_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));
                break;
            case SideMenuItem.COMMUNITY_ID:
                String url = "https://wx.community-host.example/en-us/mc-comm-links/index-v-1.aspx";
                // The community page is loaded in an in-app web view fragment.
                fragmentLoader.replaceFragment(WebViewFragment.instance(url, 1));
                break;
            case SideMenuItem.ONSITE_REPORT_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));
                break;
            case SideMenuItem.RADAR_PRECIPITATION_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));
                break;
            case SideMenuItem.SATELLITE_CLOUDS_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));
                break;

            case SideMenuItem.NOWCAST_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));
                break;
            case SideMenuItem.FORECAST_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(clickedMapType));
                break;
            case SideMenuItem.STORM_TRACKER:
                // Analytics are logged only when context is non-null.
                if (context != null) {
                    AnalyticsHelper.getInstance().logScreenView("Storm_Selector", context);
                    AnalyticsHelper.getInstance().logScreenEvent("Storm_Selector", "Storm_Selector", null, null, context);
                }
                fragmentLoader.replaceFragment(new StormSelectorFragment());
                break;
            case SideMenuItem.BUY_WEATHER_STATION_ID:
                if (context != null) {
                    AnalyticsHelper.getInstance().logScreenView("Buy_Weather_Station", context);
                    AnalyticsHelper.getInstance().logScreenEvent("Buy_Weather_Station", "Buy_Weather_Station", null, null, context);
                }
                // ACTION_VIEW hands the address to whatever activity handles it, outside this
                // app's fragments.
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shortlink.example/buy-station"));
                context.startActivity(urlIntent);
                break;
            case SideMenuItem.BRIEFING_ID:
                fragmentLoader.replaceFragment(new ProForecastFragment());
                break;
            case SideMenuItem.UPGRADE_ID:
                Intent signUpIntent = new Intent(context, SignUpActivityIAP.class);
                context.startActivity(signUpIntent);
                break;
            case SideMenuItem.SIGN_OUT:
                // Sign out is not performed here. A local broadcast with the action
                // "SIGNOUT_TAPPED" is sent for an in-app receiver to act on.
                Intent signoutIntent = new Intent("SIGNOUT_TAPPED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(signoutIntent);
                break;

            case SideMenuItem.SEARCH_ID:
                fragmentLoader.replaceFragment(new WindListSearchFragment());
                break;
        }
        // The menu is hidden after every branch, including when the sign-in dialog has just been
        // shown.
        startActivityListener.hideMenu();

    }

    /**
     * Returns the Pro upgrade text for users whose non-trial level is "plus" (case ignored) and
     * the combined Plus/Pro text otherwise. It returns an empty message when context is null.
     */
    private String getUpgradeMessage() {

        String message = "";

        if (context != null) {

            @SuppressWarnings("ConstantConditions")
            User user = WFHelper.getInstance().getUser(context);

            if (user != null && user.getNonTrialMemberLevelName().equalsIgnoreCase("plus")) {
                message = context.getString(R.string.UpgradePro);
            } else {
                message = context.getString(R.string.UpgradePlusPro);
            }
        }
        return message;
    }


    /**
     * Holds a row's views so recycled rows skip findViewById. Being non-static, it is tied to an
     * adapter instance.
     */
    public class ViewHolder {
        public Button button;
        public TypefacedTextView textView;
        public ImageView image;
        public Button grayButton;

    }


}
