package com.actionbarsherlock.view;

/**
 * Stand-in for ActionBarSherlock's MenuItem, the type of AboutActivity's onOptionsItemSelected
 * (README says why the served ActionBarSherlock is not used).
 */
public interface MenuItem {

    int getItemId();
}
