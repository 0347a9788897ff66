/*
 * Opens InitialSetupDialog as an activity, taps the second row of its list, and checks that the
 * windsurf activity string is saved to the default preferences and that the dialog finishes.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run setup: the activity the user taps becomes the primary activity. */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupDialogTest {

    @Test
    public void theTappedActivityIsSavedAsPrimaryActivity() {
        InitialSetupDialog dialog = Robolectric.buildActivity(InitialSetupDialog.class).setup().get();
        // The list is the first child of the content frame, so this holds only while the list is
        // the layout's root view.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);

        // Position 1 is the windsurf row, as the assertion below shows.
        shadowOf(list).performItemClick(1);

        assertEquals(dialog.getString(R.string.settings_activity_windsurf),
                PreferenceManager.getDefaultSharedPreferences(dialog).getString("primary_activity", null));
        // isFinishing shows that the tap alone ends the activity.
        assertTrue(dialog.isFinishing());
    }
}
