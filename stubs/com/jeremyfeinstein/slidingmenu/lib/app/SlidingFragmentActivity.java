package com.jeremyfeinstein.slidingmenu.lib.app;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, written from StartActivity's
 * calls: an androidx AppCompatActivity whose content view goes above a {@link SlidingMenu} and
 * whose behind view (setBehindContentView) is the menu under it.
 */
public class SlidingFragmentActivity extends AppCompatActivity {

    private SlidingMenu slidingMenu;

    /** The menu that holds this activity's content and behind views; made on first use. */
    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            super.setContentView(slidingMenu);
        }
        return slidingMenu;
    }

    /** Puts the layout behind the content, as the menu. */
    public void setBehindContentView(int layoutResID) {
        // There is no check that both views get set, unlike the library, which throws when
        // setBehindContentView is missing after onCreate.
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    /** Puts the layout above the menu, as the content. */
    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }
}
