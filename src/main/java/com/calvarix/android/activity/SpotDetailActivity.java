/*
 * onCreate reads the spot, sets the bar title and both right buttons, and adds the report and
 * right-menu fragments on first creation. onPostCreate, which runs after onStart, then gives the
 * menu fragment its spot and page. The fragments call back through hideSpinner and hideMenu, while
 * the refresh button sends a local broadcast rather than calling a fragment.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvarix.android.R;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.fragment.SlidingRightMenuFragment;
import com.calvarix.android.interfaces.IStartActivityListener;

/**
 * A spot's detail: its complete report, under a spinner until the page has loaded, and the spot's
 * right menu, which the title bar's menu button shows and hides. The lists, the forecast widget
 * and the page commands open it with the spot (key_spot_bundle) and the page (KEY_PAGE).
 */
public class SpotDetailActivity extends CalvaRixActivity implements IStartActivityListener {

    private Spot spot;
    private View spinner;
    private View rightMenu;

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spot_detail);
        // The spot extra must be present, because its name and id are used straight away.
        spot = getIntent().getParcelableExtra("key_spot_bundle");
        spinner = findViewById(R.id.spot_detail_spinner);
        rightMenu = findViewById(R.id.spot_detail_right_menu);
        setTitle(spot.getName());
        // The report page and its nc_wind_data_enabled command keep the spot's setting under
        // this name.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("complete_report_spot_name", spot.getName()).commit();

        mBtnRight1.setImageResource(R.drawable.btn_menu_pressable);
        mBtnRight1.setContentDescription(getString(R.string.options));
        mBtnRight1.setVisibility(View.VISIBLE);
        mBtnRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the menu between shown and gone; hideMenu closes it too, so the
                // next tap opens it again.
                rightMenu.setVisibility(rightMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mBtnRight2.setImageResource(R.drawable.btn_refresh);
        mBtnRight2.setContentDescription(getString(R.string.refresh));
        mBtnRight2.setVisibility(View.VISIBLE);
        mBtnRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(SpotDetailActivity.this)
                        .sendBroadcast(new Intent("SPOT_DETAIL_REFRESH_PAGE"));
            }
        });

        // After recreation the fragment manager restores both fragments itself. Adding them again
        // would stack a second copy in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.spot_detail_report, CompleteReportFragment.newInstance(spot.getSpotId()))
                    .replace(R.id.spot_detail_right_menu, new SlidingRightMenuFragment())
                    .commit();
        }
    }

    /** The right menu's views exist once the activity has started: it gets its spot now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The transaction from onCreate has run by onStart, so the fragment is found here.
        SlidingRightMenuFragment menu = (SlidingRightMenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.spot_detail_right_menu);
        // This runs on every creation, including restored ones, so a restored menu also gets its
        // data. KEY_PAGE is 0 when absent.
        menu.setData(spot.getSpotId(), getIntent().getIntExtra("KEY_PAGE", 0));
    }

    /** The report page has finished loading. */
    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    /** Closes the right menu. */
    @Override
    public void hideMenu() {
        rightMenu.setVisibility(View.GONE);
    }
}
