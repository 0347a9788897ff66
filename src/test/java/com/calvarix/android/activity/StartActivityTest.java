/*
 * Drives the main activity through its side menu under Robolectric. Each test starts from a reset
 * run and a launched StartActivity, taps real views, and idles the main looper so posted UI work
 * runs before anything is asserted. The helpers read the menu's ListView the way a user sees it,
 * taking for each row whichever of its two buttons is visible. The tests cover opening the menu,
 * swapping the root fragment, going back from a pushed screen, signing in and out across a
 * recreation, redeeming a promo code twice, and the remote data written to the default
 * SharedPreferences.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.UserSteps;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.fragment.DistanceFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.request.RequestManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's main screen as a tap on its icon starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartActivityTest {

    /**
     * Kept so the sign-in test can recreate the activity. After a recreate, both activity and
     * menuList must be fetched again, because the old references point at the destroyed instance
     * and its views.
     */
    private ActivityController<StartActivity> controller;
    private StartActivity activity;
    private ListView menuList;

    @Before
    public void start() throws ReflectiveOperationException {
        // newRun must come before startApp so each test begins from the state UserSteps resets,
        // not from whatever an earlier test left behind.
        UserSteps.newRun();
        controller = UserSteps.startApp();
        activity = controller.get();
        menuList = activity.findViewById(R.id.menuList);
    }

    /** The button a menu row shows (normal or gray). */
    private View rowButton(int position) {
        View row = menuList.getChildAt(position);
        View button = row.findViewById(R.id.button);
        // Each row carries two button views and hides one of them. Text and selection must be read
        // from the visible one, so the gray button is returned whenever the normal one is not
        // VISIBLE, whether it is INVISIBLE or GONE.
        return button.getVisibility() == View.VISIBLE ? button : row.findViewById(R.id.button_gray);
    }

    private List<String> rowTitles() {
        // Idling first lets pending adapter changes lay out the rows, since getChildAt only
        // returns views the ListView has already created.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // Footers count in the adapter total but are not menu rows, so they are subtracted. For
        // example, an adapter count of 8 with one footer reads positions 0 to 6.
        for (int i = 0; i < menuList.getAdapter().getCount() - menuList.getFooterViewsCount(); i++) {
            titles.add(((TextView) rowButton(i)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuButtonOpensTheMenuWithItsRowsAndTheVersion() {
        // The menu starts closed, so the click below is what opens it.
        assertFalse(activity.getMenu().isMenuShowing());
        activity.findViewById(R.id.btnMenu).performClick();

        assertTrue(activity.getMenu().isMenuShowing());
        // Signed out, the menu has exactly these seven rows. Signing in adds an eighth, Sign Out,
        // as the sign-in test shows.
        assertEquals(Arrays.asList("Favorites", "Wind List", "Wind Observations", "Alerts", "Storm Tracker",
                "Search", "Setup & Help"), rowTitles());
        assertEquals("v5.0(685)", text(R.id.valueVersion));
    }

    @Test
    public void menuRowsPutTheirScreenInRootAndHighlightTheirRow() {
        // Each pair is a menu position and the fragment class expected in R.id.root after tapping
        // it. Positions 0, 1 and 6 are the Favorites, Wind List and Setup & Help rows from the
        // first test.
        Object[][] rows = {{0, FavoriteListFragment.class}, {1, WindListFragment.class}, {6, SettingsFragment.class}};
        for (Object[] row : rows) {
            int position = (Integer) row[0];
            UserSteps.tapMenuRow(activity, position);

            assertEquals(row[1], activity.getSupportFragmentManager().findFragmentById(R.id.root).getClass());
            // A tap both swaps the screen and closes the menu.
            assertFalse(activity.getMenu().isMenuShowing());
            // Exactly one of the seven rows is selected, the one just tapped. Checking all seven
            // on every pass also proves the highlight leaves the previously tapped row.
            for (int i = 0; i < 7; i++) {
                assertEquals("row " + i + " after tapping row " + position, i == position, rowButton(i).isSelected());
            }
        }
    }

    @Test
    public void theBackArrowOverASettingScreenGoesBack() {
        // The setting screen is pushed directly rather than through the menu, and idling commits
        // that transaction before its back arrow is checked.
        activity.addFragment(new DistanceFragment());
        shadowOf(Looper.getMainLooper()).idle();
        View back = activity.findViewById(R.id.btnLeftText);
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back lands on WindListSearchFragment, the app's first screen, and the arrow hides
        // again.
        assertEquals(WindListSearchFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.root).getClass());
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void signingInFromTheMenuShowsTheAccountAndSignOutSignsOut() throws Exception {
        UserSteps.signInFromTheMenu(activity, "kai", "windy123");
        // the phone turned: the new StartActivity's Sign Out reaches its menu alone
        activity = controller.recreate().get();
        // Idling lets the new instance finish building its menu. menuList is looked up again
        // because the previous ListView belongs to the destroyed activity.
        shadowOf(Looper.getMainLooper()).idle();
        menuList = activity.findViewById(R.id.menuList);

        // Signed in, the header shows the account's level and hides the sign-in layout.
        assertEquals("pro", text(R.id.menu_level));
        assertEquals(View.GONE, activity.findViewById(R.id.left_menu_sign_layout).getVisibility());
        // Index 7 exists only while signed in: it is the row added after the seven shown when
        // signed out.
        assertEquals("Sign Out", rowTitles().get(7));

        rowButton(7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign Out first asks for confirmation, and only the dialog's positive button performs it.
        AlertDialog signOut = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        signOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out finishes asynchronously, so the test waits for the sign-in layout to come back
        // before checking the session.
        await(() -> activity.findViewById(R.id.left_menu_sign_layout).getVisibility() == View.VISIBLE);

        assertFalse(RequestManager.getInstance(activity).isSignedIn());
        assertEquals(7, rowTitles().size());
    }

    @Test
    public void aPromoCodeGivesTheAccountItsLevelOnce() throws Exception {
        UserSteps.signInFromTheMenu(activity, "finn", "gust987");
        // Row 6 is Setup & Help, which holds the promo code button.
        rowButton(6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same code is entered twice: the first time raises the account's level, and the
        // second time is refused.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.btnEnterPromoCode).performClick();
            AlertDialog promo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) ((ViewGroup) promo.findViewById(android.R.id.custom)).getChildAt(0)).setText("BREEZE30");
            promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Both attempts end with a toast, so this wait only shows that the reply arrived. The
            // level check is what tells the first attempt from the second.
            await(() -> ShadowToast.getLatestToast() != null);
            if (i == 0) {
                await(() -> "pro".equals(RequestManager.getInstance(activity).getUser().getMemberLevelName()));
                // Clearing the first toast makes the next wait, and the final assertion, see only
                // the second attempt's toast.
                ShadowToast.reset();
            }
        }
        assertEquals("This code has been redeemed already", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteConfigAndProductsLandInThePreferences() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both values arrive from background requests after start, so the test waits until both
        // keys exist before reading them.
        await(() -> prefs.contains("complete_report_cb_id") && prefs.contains("membershipsArrayList"));

        assertEquals("cr-2026-12", prefs.getString("complete_report_cb_id", null));
        // The lists are stored as Gson JSON strings, so they are parsed back with a TypeToken
        // carrying the generic list type.
        List<Membership> memberships = new Gson().fromJson(prefs.getString("membershipsArrayList", null),
                new TypeToken<List<Membership>>() { }.getType());
        assertEquals("gold", memberships.get(3).getName());
        List<Features> features = new Gson().fromJson(prefs.getString("featuresArrayList", null),
                new TypeToken<List<Features>>() { }.getType());
        assertEquals(6, features.size());
        // sstArrayList is stored as a plain comma-separated string, here with two entries, rather
        // than as JSON.
        assertEquals("49,56", prefs.getString("sstArrayList", null));
    }
}
