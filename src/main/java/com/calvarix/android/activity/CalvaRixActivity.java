/*
 * Each subclass gets the title bar from onCreate, which puts the layout in the action bar and
 * keeps its views in the protected fields. Subclasses then set the title, hide the logo or wire
 * the right buttons. Titles given with setTitle flow into mTitle. Menu selections, and taps on the
 * left button, pass through the platform onOptionsItemSelected into the ActionBarSherlock form
 * that subclasses override.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItem;

import com.calvarix.android.R;

/**
 * Base of the app's screens outside StartActivity. It puts its own title bar (Up button, logo,
 * large logo, title, two right buttons) in the action bar and inflates the options menu the
 * detail screens share (Home, Profiles, Search, Settings, Feedback) on the screens that handle
 * those items themselves (mHasOptionsMenu). The bar's Up button is the options item
 * android.R.id.home, which finishes the screen.
 */
public abstract class CalvaRixActivity extends AppCompatActivity {

    protected TextView mTitle;
    protected View mLogo;
    protected View mLargeLogo;
    protected View mBtnLeft;
    protected ImageButton mBtnRight1;
    protected ImageButton mBtnRight2;
    /** Set by the screens that handle the options menu's items: only they show the menu. */
    protected boolean mHasOptionsMenu;

    /** The app state this screen belongs to: 1 for About, 0 for the others. */
    abstract int getAppStateKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar lives in the action bar, not in the content, so it survives a later
        // setContentView.
        ActionBar actionBar = getSupportActionBar();
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so the stock title and
        // home icon disappear and only the custom view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.title_bar);
        View titleBar = actionBar.getCustomView();
        mTitle = (TextView) titleBar.findViewById(R.id.title);
        mLogo = titleBar.findViewById(R.id.logo);
        mLargeLogo = titleBar.findViewById(R.id.large_logo);
        mBtnLeft = titleBar.findViewById(R.id.btnLeft);
        mBtnRight1 = (ImageButton) titleBar.findViewById(R.id.btnRight1);
        mBtnRight2 = (ImageButton) titleBar.findViewById(R.id.btnRight2);

        mTitle.setText(getTitle());
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is turned into a menu item with the home id, so it takes the same path as
                // the Up item, and a subclass's Sherlock override sees it first.
                onOptionsItemSelected(new ActionMenuItem(CalvaRixActivity.this, 0, android.R.id.home, 0, 0, null));
            }
        });
    }

    /**
     * Shows titles given with setTitle in the title bar. (Not onTitleChanged: that also runs after
     * onCreate with the label, over a title a screen put in mTitle itself.)
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitle != null) {
            // mTitle is null until onCreate has found it, so a title set before then reaches only
            // the activity.
            mTitle.setText(title);
        }
    }

    /**
     * Keeps a long title clear of the buttons at both ends of the bar; the title is centred
     * across the whole bar.
     */
    protected void setMarginToTitle() {
        // The margin is twice the bar height on each side: with a 48dp bar the title keeps 96dp
        // from both edges, leaving room for the buttons.
        int margin = 2 * getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitle.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        mTitle.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mHasOptionsMenu) {
            getMenuInflater().inflate(R.menu.options_menu, menu);
        }
        // Returning false keeps the menu from being shown on screens that did not set
        // mHasOptionsMenu.
        return mHasOptionsMenu;
    }

    /**
     * Hands the item on to the ActionBarSherlock form of this method, which screens written for
     * it override; other items go to the subclass that overrides this one.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        com.actionbarsherlock.view.MenuItem sherlockItem = new com.actionbarsherlock.view.MenuItem() {
            @Override
            public int getItemId() {
                return item.getItemId();
            }
        };
        // The Sherlock form runs first. When it returns true, as it does for home, the AppCompat
        // handler is skipped.
        return onOptionsItemSelected(sherlockItem) || super.onOptionsItemSelected(item);
    }

    /** The ActionBarSherlock form: Up finishes the screen. Returns whether it was handled. */
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
