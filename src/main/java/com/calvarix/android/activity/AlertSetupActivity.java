/*
 * Builds check-box grids for the sixteen compass points and the seven weekdays, plus two time
 * buttons backed by a shared hours array, and presets them and the range, frequency and on fields
 * from intent extras. save turns the checked boxes back into degrees and day numbers, adds them
 * with the other values to a saveAlert UrlBuilder, and sends that through sendAlertChange, whose
 * main-thread handler shows the result. save depends on the creation order: direction box i stands
 * for i × 22.5 degrees and day box i for day i + 1.
 */
package com.calvarix.android.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.R;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.request.UrlBuilder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sets up one wind alert for a spot (extra _id, named alertStationName): its wind range in the
 * user's wind unit, directions, days (1 Sunday .. 7 Saturday), hours, how often it notifies and
 * whether it is on. An existing alert's extras (alertId and its values, as the spot's right menu
 * and the alerts lists give them) fill the screen; a new alert starts from every direction and
 * day, all day long. Save sends it to the server, then the screen closes.
 */
public class AlertSetupActivity extends CalvaRixActivity {

    /**
     * Sixteen points 22.5 degrees apart, listed clockwise from north; index i is i × 22.5 degrees.
     */
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * Filled in COMPASS order in onCreate, so a box's index is its direction's index.
     */
    private final List<CheckBox> directions = new ArrayList<>();
    private final List<CheckBox> days = new ArrayList<>();
    /** From hour and minute, to hour and minute. */
    private final int[] hours = new int[4];
    private EditText min;
    private EditText max;
    private Spinner frequency;
    private CompoundButton enabled;

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_setup);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("alertStationName"));

        min = (EditText) findViewById(R.id.alertMin);
        max = (EditText) findViewById(R.id.alertMax);
        // Both thresholds are filled only when the minimum extra is present. A new alert leaves
        // both fields empty; an existing one shows them as doubles, such as 12.0.
        if (intent.hasExtra("alertMinThreshold")) {
            min.setText(String.valueOf(intent.getDoubleExtra("alertMinThreshold", 0)));
            max.setText(String.valueOf(intent.getDoubleExtra("alertMaxThreshold", 0)));
        }
        ((TextView) findViewById(R.id.alertUnit)).setText(
                PreferenceManager.getDefaultSharedPreferences(this).getString("wind_speed_unit", "kph"));

        ArrayList<Integer> chosenDirections = intent.getIntegerArrayListExtra("alertDirections");
        GridLayout directionGrid = (GridLayout) findViewById(R.id.alertDirections);
        for (int i = 0; i < COMPASS.length; i++) {
            // Without a directions extra every box starts checked. Otherwise box i is checked when
            // a given degree rounds to it: 350 / 22.5 = 15.56 rounds to 16, and 16 % 16 = 0 checks
            // N.
            boolean chosen = chosenDirections == null;
            for (int j = 0; !chosen && j < chosenDirections.size(); j++) {
                chosen = Math.round(chosenDirections.get(j) / 22.5) % 16 == i;
            }
            directions.add(addBox(directionGrid, COMPASS[i], chosen));
        }
        ArrayList<Integer> chosenDays = intent.getIntegerArrayListExtra("alertDays");
        // The short names are indexed by Calendar day numbers, 1 for Sunday to 7, so day is both
        // the array index and the number saved.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        GridLayout dayGrid = (GridLayout) findViewById(R.id.alertDays);
        for (int day = 1; day <= 7; day++) {
            // contains(day) compares the boxed int, so the days extra must hold the same 1..7
            // numbers.
            days.add(addBox(dayGrid, dayNames[day], chosenDays == null || chosenDays.contains(day)));
        }

        // Without extras the window runs from 00:00 to 23:59, the whole day.
        hours[0] = intent.getIntExtra("fromHour", 0);
        hours[1] = intent.getIntExtra("fromMinute", 0);
        hours[2] = intent.getIntExtra("toHour", 23);
        hours[3] = intent.getIntExtra("toMinute", 59);
        bindTime((Button) findViewById(R.id.alertFrom), 0);
        bindTime((Button) findViewById(R.id.alertTo), 2);

        frequency = (Spinner) findViewById(R.id.alertFrequency);
        // Frequencies are 1-based and spinner positions 0-based, so frequency 1 selects the first
        // entry; save adds the 1 back.
        frequency.setSelection(intent.getIntExtra("alertFrequency", 1) - 1);
        enabled = (CompoundButton) findViewById(R.id.alertEnabled);
        enabled.setChecked(intent.getBooleanExtra("alertEnabled", true));
        findViewById(R.id.alertSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private CheckBox addBox(GridLayout grid, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        grid.addView(box);
        return box;
    }

    /** A button that shows the hour and minute at hours[index] and picks them anew. */
    private void bindTime(final Button button, final int index) {
        // Shown in 24-hour form, so hour 7 and minute 5 show as "07:05"; the picker below is also
        // opened in 24-hour mode.
        button.setText(String.format(Locale.US, "%02d:%02d", hours[index], hours[index + 1]));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(AlertSetupActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        hours[index] = hour;
                        hours[index + 1] = minute;
                        // Rebinding updates the label and sets a new listener that opens the
                        // picker at the newly chosen time.
                        bindTime(button, index);
                    }
                }, hours[index], hours[index + 1], true).show();
            }
        });
    }

    /**
     * Sends the alert: a change of the alert alertId, or a new alert on this device's alert
     * device. The server checks the values; its refusal is shown and the screen stays.
     */
    private void save() {
        List<Integer> chosenDirections = new ArrayList<>();
        for (int i = 0; i < directions.size(); i++) {
            if (directions.get(i).isChecked()) {
                // The degree is truncated to int, so NNE (1) sends 22 and ENE (3) sends 67. A
                // direction given as 23 checks NNE and comes back as 22.
                chosenDirections.add((int) (i * 22.5));
            }
        }
        List<Integer> chosenDays = new ArrayList<>();
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).isChecked()) {
                chosenDays.add(i + 1);
            }
        }
        Intent intent = getIntent();
        // Thresholds are sent as the trimmed text, without parsing. Directions and days go as
        // comma lists such as "0,45,90" and "1,7". The trigger is copied from the intent and is 1
        // when absent.
        UrlBuilder url = new UrlBuilder(this, "/wxengine/rest/alert/saveAlert")
                .addParameter("spot_id", intent.getIntExtra("_id", 0))
                .addParameter("name", intent.getStringExtra("alertStationName"))
                .addParameter("enabled", String.valueOf(enabled.isChecked()))
                .addParameter("wind_min", min.getText().toString().trim())
                .addParameter("wind_max", max.getText().toString().trim())
                .addParameter("directions", TextUtils.join(",", chosenDirections))
                .addParameter("days", TextUtils.join(",", chosenDays))
                .addParameter("from_hour", hours[0])
                .addParameter("from_minute", hours[1])
                .addParameter("to_hour", hours[2])
                .addParameter("to_minute", hours[3])
                .addParameter("trigger", intent.getIntExtra("alertTrigger", 1))
                .addParameter("frequency", frequency.getSelectedItemPosition() + 1);
        // 0 means there is no existing alert, so the request creates one tied to the alert device
        // id instead of changing alert_id.
        int alertId = intent.getIntExtra("alertId", 0);
        if (alertId != 0) {
            url.addParameter("alert_id", alertId);
        } else {
            // The factory's create builds a fresh AlertsViewModel rather than the one kept for
            // this activity; only getAlertDeviceId is read from it.
            AlertsViewModel viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
                    .create(AlertsViewModel.class);
            url.addParameter("alert_device_id", viewModel.getAlertDeviceId());
        }
        AlertsManagerKt.sendAlertChange(this, url, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A what of 1 means success and closes the screen. Any other value shows obj,
                // which must be a String, and keeps the screen open for another try.
                if (message.what == 1) {
                    Toast.makeText(AlertSetupActivity.this, R.string.alert_saved, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(AlertSetupActivity.this, (String) message.obj, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
