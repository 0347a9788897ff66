/*
 * An abstract activity base that only declares a static holder for the views of a custom action
 * bar. It adds no lifecycle code, so subclasses inflate the bar and fill the holder themselves.
 */
package com.calvarix.android.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities that host fragments under a custom action bar. Its holder keeps the
 * bar's views so the fragments can restyle the bar of the screen they are shown in.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    /**
     * The views of the custom action bar; the host fills it once the bar is inflated (see
     * StartActivity.initActionBar) and fragments read it through the host.
     */
    public static class ActionBarHolder {
        /**
         * Every field is public and starts null. Nothing in this class assigns them, so a reader
         * that looks before the host fills the holder finds null.
         */
        public View actionBarView;
        public ImageButton btnMenu;
        public EditText searchBar;
        public TextView title;
        public ProgressBar progressBar;
        public ImageButton refresh;
        public ImageButton quickAction;
        public TextView btnRightText;
        public TextView btnLeftText;
        public View headerLogo;
        public View headerIcon;
        public View fillerView;
        public ImageButton btnSearch;
        public ImageButton btnLocation;
        public ImageButton btnStar;
        public ImageButton btnReport;
        public ImageButton btnSettings;
    }
}
