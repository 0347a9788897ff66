/*
 * Shows the signed-in account's alerts along a fixed path. load() sends a getAlerts request on the
 * thread pool, the request fills the static alertsList and answers alertsLoaded on the main
 * thread, and that handler copies the alerts that shows() accepts into shown, the list the adapter
 * draws. Loads run on every resume, after a sign-in broadcast while resumed, and whenever a
 * subclass asks. Subclasses hook in through getTitle, shows, bindSwitch and load. The base switch
 * only displays the state.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvarix.android.R;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's alerts on this kind of device, a row each with its spot, wind range and on/off
 * state; a tap opens the alert's setup. AlertRequest loads them into alertsList, where the spot's
 * right menu reads them too. Signed out, the screen says that alerts need an account. Subclasses
 * choose the rows shown and what the switch does.
 */
public class AllAlertsFragment extends Fragment {

    /** The alerts last loaded; the right menu reads them. */
    public static List<Alert> alertsList = new ArrayList<>();

    /**
     * The adapter's backing list. It changes only on the main thread, in alertsLoaded, just before
     * notifyDataSetChanged.
     */
    private final List<Alert> shown = new ArrayList<>();
    private ArrayAdapter<Alert> adapter;
    private TextView empty;

    private final Handler alertsLoaded = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The answer can arrive after the fragment has left its activity, when its views and
            // context are gone.
            if (!isAdded()) {
                return;
            }
            // Cleared first, so a failed load empties the list and a success rebuilds it whole.
            // Overlapping loads each leave one full list, never a doubled one.
            shown.clear();
            // what 1 means alertsList holds the new alerts. Any other value is shown as alerts
            // being unavailable.
            if (message.what == 1) {
                empty.setText(R.string.no_alerts);
                for (Alert alert : alertsList) {
                    if (shows(alert)) {
                        shown.add(alert);
                    }
                }
            } else {
                empty.setText(R.string.alerts_unavailable);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /** A sign-in from the menu while the list shows: the account's alerts load. */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only while resumed, so a sign-in seen here reloads at once. A sign-in
            // during a pause is covered by the load in onResume.
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        ListView list = (ListView) view.findViewById(R.id.alertsList);
        empty = (TextView) view.findViewById(R.id.alertsEmpty);
        list.setEmptyView(empty);
        // Read once when the view is made. The unit only labels the numbers; it does not convert
        // them.
        final String windUnit = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("wind_speed_unit", "kph");
        adapter = new ArrayAdapter<Alert>(requireContext(), R.layout.item_alert, shown) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.item_alert, parent, false);
                }
                // The texts set next use String.valueOf, which prints the limits as doubles: 12
                // and 25 show as "12.0" and "25.0", followed by the unit.
                Alert alert = getItem(position);
                ((TextView) row.findViewById(R.id.alertName)).setText(alert.getAlertName());
                ((TextView) row.findViewById(R.id.alertInfo)).setText(getString(R.string.alert_wind_range,
                        String.valueOf(alert.getWindMin()), String.valueOf(alert.getWindMax()), windUnit));
                CompoundButton onOff = (CompoundButton) row.findViewById(R.id.alertOnOff);
                // The old listener must go before setChecked. On a reused row it belongs to
                // another alert, and in a subclass that saves on change it would send that alert's
                // id with this alert's state.
                onOff.setOnCheckedChangeListener(null);
                onOff.setChecked(alert.isEnabled());
                // Comes last, so the subclass's listener only sees changes made after the row
                // shows the alert's stored state.
                bindSwitch(onOff, alert);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(setupIntent(shown.get(position)));
            }
        });
        return view;
    }

    /** The list is loaded again each time it shows: the setup screen changes alerts. */
    @Override
    public void onResume() {
        super.onResume();
        // The host must be StartActivity, or the cast throws. The title is set again on each
        // resume.
        TextView title = ((StartActivity) requireActivity()).getActionBarHolder().title;
        title.setText(getTitle());
        title.setVisibility(View.VISIBLE);
        load();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(loginReceiver, new IntentFilter("WF_LOGIN_SUCCESS"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is never left registered while
        // paused.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(loginReceiver);
    }

    /** The action bar's title while this list shows. */
    protected int getTitle() {
        return R.string.alerts;
    }

    /** Whether the list shows this alert. */
    protected boolean shows(Alert alert) {
        return true;
    }

    /** Sets up a row's switch, which shows whether the alert is on; here it changes nothing. */
    protected void bindSwitch(CompoundButton onOff, Alert alert) {
        // Disabled so the user cannot flip it. TopLevelAlertsConfigurationFragment overrides this
        // to save changes.
        onOff.setEnabled(false);
    }

    /** Asks the server for the account's alerts; they arrive in alertsLoaded. */
    protected void load() {
        if (!RequestManager.getInstance(requireContext()).isSignedIn()) {
            empty.setText(R.string.NeedToBeSignedInAlerts);
            return;
        }
        // device_type_ids limits the answer to alerts of Android devices, TYPE_ANDROID being 5.
        UrlBuilder url = new UrlBuilder(requireContext(), "/wxengine/rest/alert/getAlerts")
                .addParameter("device_type_ids", AlertDevice.TYPE_ANDROID);
        // THREAD_POOL_EXECUTOR lets this run beside other AsyncTasks instead of waiting in the
        // default serial queue.
        new AlertRequest(requireContext(), alertsLoaded).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /** The alert's setup screen, with the extras the spot's right menu gives it. */
    private Intent setupIntent(Alert alert) {
        Intent intent = new Intent(requireContext(), AlertSetupActivity.class);
        // The spot id goes under _id and the name under alertStationName, the same keys the Add
        // dialog of TopLevelAlertsConfigurationFragment uses. The other extras describe the
        // existing alert.
        intent.putExtra("_id", alert.getSpotId());
        intent.putIntegerArrayListExtra("alertDirections", alert.getDirections());
        intent.putExtra("alertMinThreshold", alert.getWindMin());
        intent.putExtra("alertMaxThreshold", alert.getWindMax());
        intent.putExtra("alertTrigger", alert.getTrigger());
        intent.putExtra("alertFrequency", alert.getFrequency());
        intent.putExtra("fromHour", alert.getFromHour());
        intent.putExtra("fromMinute", alert.getFromMinute());
        intent.putExtra("toHour", alert.getToHour());
        intent.putExtra("toMinute", alert.getToMinute());
        intent.putExtra("alertStationName", alert.getAlertName());
        intent.putExtra("alertId", alert.getAlertId());
        intent.putIntegerArrayListExtra("alertDays", alert.getDays());
        intent.putExtra("alertEnabled", alert.isEnabled());
        return intent;
    }
}
