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

import com.calvarix.android.R;

/**
 * Base of the app's screens outside StartActivity. It puts its own title bar (Up button, logo,
 * large logo, title, two right buttons) in the action bar and inflates the options menu the
 * detail screens share (Home, Profiles, Search, Settings, Feedback); each screen handles those
 * items itself, Up finishes the screen.
 */
public abstract class CalvaRixActivity extends AppCompatActivity {

    protected TextView mTitle;
    protected View mLogo;
    protected View mLargeLogo;
    protected View mBtnLeft;
    protected ImageButton mBtnRight1;
    protected ImageButton mBtnRight2;

    /** The app state this screen belongs to: 1 for About, 0 for the others. */
    abstract int getAppStateKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar lives in the action bar, not in the content, so it survives a later
        // setContentView.
        ActionBar actionBar = getSupportActionBar();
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
                onMenuItemChosen(android.R.id.home);
            }
        });
    }

    /** Shows titles given with setTitle in the title bar. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Keeps a long title clear of the buttons at both ends of the bar; the title is centred
     * across the whole bar.
     */
    protected void setMarginToTitle() {
        int margin = 2 * getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitle.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        mTitle.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Up finishes the screen; other items go to the subclass that overrides this. An overload
     * for another MenuItem type is reached by handing it the item from here, and its own default
     * ends in onMenuItemChosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemChosen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** The handling every options-item path shares: Up finishes. Returns whether it was handled. */
    boolean onMenuItemChosen(int itemId) {
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
