/*
 * Drives the app through Robolectric the way a user reaches Setup & Help from the side menu, then
 * acts through clicks, dialogs and toasts and checks preferences, shown text and started intents.
 * Each test starts from UserSteps.newRun and usually opens the screen with openSetupAndHelp, which
 * fills the shared controller and activity fields that text, tap, listRow, signIn and answerDialog
 * all read, so it must run before them. Work posted to the main looper is drained with idle after
 * clicks. Answers from server requests are waited for with await. The upgrade, membership matrix
 * and About screens are built directly from the intents or classes they start with.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.UserSteps;
import com.calvarix.android.activity.AboutActivity;
import com.calvarix.android.activity.FreeSignUpActivity;
import com.calvarix.android.activity.MembershipMatrixActivity;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Setup &amp; Help as a new user reaches it from the menu, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SetupAndHelpTest {

    /**
     * The application's default preferences, the same store the app reads, so values written here
     * before the app starts are the ones its rows must show.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set by openSetupAndHelp; the delete-account test swaps activity for the recreated one after
     * controller.recreate.
     */
    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void newRun() throws ReflectiveOperationException {
        // Runs before every test so none depends on accounts, preferences or dialogs left by
        // another; a reflection failure fails the test.
        UserSteps.newRun();
    }

    /** Starts the app, taps the menu's Setup &amp; Help and waits for its rows. */
    private void openSetupAndHelp() throws InterruptedException {
        controller = UserSteps.startApp();
        activity = controller.get();
        // Index 6 is the Setup & Help row, so moving that row in the menu breaks every test that
        // opens the screen this way.
        UserSteps.tapMenuRow(activity, 6);
        // All three conditions are needed: the container must exist, the speed value must be
        // filled, which shows the stored values are loaded, and the container must be visible, or
        // the checks could read empty rows.
        await(() -> activity.findViewById(R.id.container) != null && text(R.id.valueSpeed).length() > 0
                && activity.findViewById(R.id.container).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        // Casts the view to TextView, so an id missing from the current screen fails here with an
        // exception rather than an assertion message.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Running the main looper's queued work lets a click's fragment change or screen update
        // finish before the next line reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list on top (a picker, Manage Account) that shows this text. */
    private Button listRow(String label) {
        // The fragment in R.id.root is expected to have a ListView as its own view; only children
        // that are laid out are searched, so a row scrolled out of view is not found.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.root).getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            Button row = list.getChildAt(i).findViewById(R.id.btnSetting);
            // Exact text match, and the first matching row is returned.
            if (row.getText().toString().equals(label)) {
                return row;
            }
        }
        // Failing with the label makes a missing or renamed row show in the test output instead of
        // a later null dereference.
        throw new AssertionError("no row " + label);
    }

    private void signIn(String username, String password) throws InterruptedException {
        tap(R.id.btnSignIn);
        // The login dialog is taken as the latest dialog, so nothing else may open a dialog
        // between the tap and this line.
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only once the logout block shows, which the app does after the server
        // accepts the sign-in; a wrong password would leave this waiting.
        await(() -> activity.findViewById(R.id.logoutBlock).getVisibility() == View.VISIBLE);
    }

    /** Types into the latest dialog's field and taps its button; waits for the toast. */
    private void answerDialog(int field, String value, int button) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        // Clearing earlier toasts makes the wait end on this answer's toast; without it a second
        // call in one test would return at once on the first answer's toast.
        ShadowToast.reset();
        dialog.findViewById(button).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void rowsShowTheStoredValuesAndAPickIsSavedAndShown() throws Exception {
        // Stored before the app starts, so the Distance row must read it from preferences, and
        // "nm" is expected to show as Nautical miles while the other rows show their defaults.
        prefs.edit().putString("distance_unit", "nm").commit();
        openSetupAndHelp();
        assertEquals("km/h", text(R.id.valueSpeed));
        assertEquals("Celsius", text(R.id.valueTemperature));
        assertEquals("Satellite", text(R.id.valueMapType));
        assertEquals("1 hour", text(R.id.valueWidgetUpdateInterval));
        assertEquals("Nautical miles", text(R.id.valueDistance));

        tap(R.id.btnSpeed);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof SpeedFragment);
        assertEquals("Wind Speed Units", activity.getActionBarHolder().title.getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom),
        // which marks the current pick.
        assertNotNull(listRow("km/h").getCompoundDrawables()[2]);
        listRow("mph").performClick();
        // Idling lets the pick be saved and the rows redrawn before the mark and the stored value
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("mph", prefs.getString("wind_speed_unit", null));
        assertNotNull(listRow("mph").getCompoundDrawables()[2]);
        assertNull(listRow("km/h").getCompoundDrawables()[2]);
        // Going back must show the settings fragment again with the new value, which shows the
        // Speed row reads the value again on return.
        tap(R.id.btnLeftText);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof SettingsFragment);
        assertEquals("mph", text(R.id.valueSpeed));
        assertEquals("Setup & Help", activity.getActionBarHolder().title.getText().toString());
    }

    @Test
    public void signingInShowsTheAccountRowsAndTheUserInfo() throws Exception {
        openSetupAndHelp();
        // Signed out, the sign-in row shows and the account row is hidden; signing in must swap
        // them.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSignIn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDeleteAccount).getVisibility());

        signIn("mara", "breeze22");
        // The user info row shows the username and the member level name on two lines.
        assertEquals("mara\npro", text(R.id.valueUserInfo));
        assertEquals("Your pro trial ends on 2099-06-30", text(R.id.accountInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDeleteAccount).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSignIn).getVisibility());
    }

    @Test
    public void deleteAccountRefusesAWrongPasswordAndRemovesTheAccountWithItsOwn() throws Exception {
        // A new account is made through the free sign-up screen first, so the test knows the
        // password it later deletes with; the activity finishing marks that sign-up is done.
        ActivityController<FreeSignUpActivity> signUp = Robolectric.buildActivity(FreeSignUpActivity.class).setup();
        ((EditText) signUp.get().findViewById(R.id.free_sign_up_email)).setText("leaving@example.org");
        ((EditText) signUp.get().findViewById(R.id.free_sign_up_password)).setText("goodbye1");
        signUp.get().findViewById(R.id.free_sign_up_button).performClick();
        await(() -> signUp.get().isFinishing());
        signUp.destroy();
        // the new account gets this phone's alerts
        await(() -> prefs.getInt("alert_device_id", 0) != 0);
        // Reads the server's alert devices and checks that one of them has the id saved in
        // preferences, matched as the start of a JSON object, for example {"id":7, for an id of 7.
        assertTrue(UserSteps.server("getAlertDevices", "alert_devices").toString().contains("{\"id\":" + prefs.getInt("alert_device_id", 0) + ","));

        openSetupAndHelp();
        assertEquals("leaving@example.org\nfree", text(R.id.valueUserInfo));
        // The account row opens the Manage Account list, checked by its action bar title.
        tap(R.id.btnDeleteAccount);
        assertEquals("Manage Account", activity.getActionBarHolder().title.getText().toString());
        listRow("Delete Account").performClick();
        // A wrong password must give the failure toast and leave the user signed in.
        answerDialog(R.id.delete_password, "wrong-one", R.id.DeleteDialogPositiveButton);
        assertEquals("Failed to delete account, please try again or contact customer support.", ShadowToast.getTextOfLatestToast());
        assertTrue(RequestManager.getInstance(activity).isSignedIn());
        // After the failure a support dialog is the latest; its negative button closes it so the
        // second try starts from the Manage Account list.
        ShadowDialog.getLatestDialog().findViewById(R.id.SupportDialogNegativeButton).performClick();

        listRow("Delete Account").performClick();
        answerDialog(R.id.delete_password, "goodbye1", R.id.DeleteDialogPositiveButton);
        // The right password deletes the account and signs the user out.
        assertFalse(RequestManager.getInstance(activity).isSignedIn());
        tap(R.id.btnLeftText);
        // the phone turned right away: the old screen's delayed refresh finds it gone
        activity = controller.recreate().get();
        // Running main-looper tasks posted up to five seconds ahead lets the old screen's delayed
        // refresh fire after the recreate; the test passes only if that refresh does not break and
        // the new screen shows the sign-in row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> activity.findViewById(R.id.btnSignIn).getVisibility() == View.VISIBLE);

        // A one-element array lets the anonymous listener set a flag that the await lambda reads,
        // since captured locals must be effectively final.
        final boolean[] refused = new boolean[1];
        RequestManager.getInstance(activity).signIn("leaving@example.org", "goodbye1", new IAuthentificationListener() {
            @Override public void loginSuccess() { }
            @Override public void loginFailed() { refused[0] = true; }
            @Override public void logoutSuccess() { }
            @Override public void loadPreferencesData() { }
        });
        await(() -> refused[0]);
        // The deleted account's old password now gives the wrong-credentials toast, so the account
        // is gone on the server and not only signed out.
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAnAccountShowsASpinnerOverTheScreenUntilTheAnswer() throws Exception {
        openSetupAndHelp();
        signIn("ines", "swell456");
        tap(R.id.btnDeleteAccount);
        listRow("Delete Account").performClick();
        // With this signed-in account a dialog with IAPDialogDeleteAccountButton comes first;
        // tapping it opens the password dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.IAPDialogDeleteAccountButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.delete_password)).setText("wrong-one");
        // No idle or await follows the click, so the spinner is checked while the delete request
        // is still in flight.
        dialog.findViewById(R.id.DeleteDialogPositiveButton).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The spinner is taken as the first child of the last view added to the content frame,
        // that is the overlay laid on top of the screen.
        View spinner = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertTrue(spinner instanceof ProgressBar && spinner.isShown());
        // The spinner goes away once the server answers, even though the answer is a refusal.
        await(() -> !spinner.isShown());
    }

    @Test
    public void notificationSettingsOpenOnceTheirPermissionIsGranted() throws Exception {
        openSetupAndHelp();
        tap(R.id.btnNotificationSettings);
        // The tap asks for POST_NOTIFICATIONS first instead of opening the settings screen at
        // once.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Clearing earlier started intents makes getNextStartedActivity below return only what the
        // permission result starts.
        shadowOf(activity).clearNextStartedActivities();
        // the device's part: the user allows it
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not answer permission requests itself; the grant is recorded on the
        // application first so a fresh permission check also passes, then the activity's callback
        // is called with the grant.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resetPasswordReportsTheLinkSentOrTheFailure() throws Exception {
        openSetupAndHelp();
        signIn("kai", "windy123");
        tap(R.id.btnDeleteAccount);

        listRow("Reset Password").performClick();
        // A known username gives the link-sent toast; an unknown one gives the failure toast.
        answerDialog(R.id.user_name, "kai", R.id.ResetDialogPositiveButton);
        assertEquals("A link to reset your password was sent to your e-mail address.", ShadowToast.getTextOfLatestToast());
        listRow("Reset Password").performClick();
        answerDialog(R.id.user_name, "nobody", R.id.ResetDialogPositiveButton);
        assertEquals("The password could not be reset, please check the username.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeShowsTheLevelsAndPricesABuyEndsUnpaidAndLearnMoreShowsTheLevel() throws Exception {
        openSetupAndHelp();
        signIn("kai", "windy123");
        // The upgrade screen needs the membership list the app saves after sign-in, so the test
        // waits for that key before tapping.
        await(() -> prefs.contains("membershipsArrayList"));
        tap(R.id.btnUpgradeMembership);
        // Upgrade starts SignUpActivityIAP by intent, and the test builds that activity from the
        // same intent.
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpActivityIAP.class.getName(), upgrade.getComponent().getClassName());

        SignUpActivityIAP purchase = Robolectric.buildActivity(SignUpActivityIAP.class, upgrade).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // membershipItems is a static field, so it holds what this purchase screen loaded: four
        // items.
        assertEquals(4, SignUpActivityIAP.membershipItems.size());
        assertEquals("$2.99/month", ((TextView) purchase.findViewById(R.id.iap_plus_monthly_button_price_text)).getText().toString());
        assertEquals("$59.99/year", ((TextView) purchase.findViewById(R.id.iap_pro_annual_button_price_text)).getText().toString());
        assertEquals("$99.99/year", ((TextView) purchase.findViewById(R.id.iap_gold_annual_button_price_text)).getText().toString());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.iap_view_wrapper).getVisibility());

        // No purchase was set to be paid, so this buy ends unpaid: the screen stays open, no
        // refresh flag is set and the level stays pro.
        purchase.findViewById(R.id.iap_pro_monthly_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchase.isFinishing());
        assertFalse(prefs.getBoolean("refresh_settings", false));
        assertEquals("pro", RequestManager.getInstance(activity).getUser().getMemberLevelName());

        purchase.findViewById(R.id.iap_plus_learn_more).performClick();
        Intent learnMore = shadowOf(purchase).getNextStartedActivity();
        // Learn More passes the level as a string extra, which the matrix screen reads.
        assertEquals("46", learnMore.getStringExtra("membership_level"));
        MembershipMatrixActivity matrix = Robolectric.buildActivity(MembershipMatrixActivity.class, learnMore).setup().get();
        ListView features = matrix.findViewById(R.id.membership_matrix_features);
        // Each feature item joins a title and its description with a newline.
        assertEquals(5, features.getAdapter().getCount());
        assertEquals("No ads\nTurn the ads off.", features.getAdapter().getItem(3));
        assertEquals("Sea surface temperature\nIncluded while a Pro trial runs", features.getAdapter().getItem(4));
    }

    @Test
    public void aSignedOutBuyerGetsAnAccountAndOncePaidGivesItAnEmail() throws Exception {
        // No products saved yet (StartActivity's answer not in): the screen asks for them itself.
        SignUpActivityIAP purchase = Robolectric.buildActivity(SignUpActivityIAP.class).setup().get();
        // Visibility of the wrapper marks that the screen's own product request has answered.
        await(() -> purchase.findViewById(R.id.iap_view_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(4, SignUpActivityIAP.membershipItems.size());

        // Makes the next buy end paid, unlike the unpaid buy in the upgrade test.
        BillingClient.payNextPurchase();
        purchase.findViewById(R.id.iap_gold_monthly_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // With no one signed in, the paid buy leaves a generated account whose username ends in
        // @android.example, and a dialog asks for an e-mail.
        assertTrue(RequestManager.getInstance(purchase).getUser().getUsername().endsWith("@android.example"));
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.UpdateDialogNewEmail)).setText("buyer@example.org");
        email.findViewById(R.id.UpdateDialogPositiveButton).performClick();
        // The account takes the e-mail as its username; then the screen finishes and sets
        // refresh_settings so the settings are read again.
        await(() -> "buyer@example.org".equals(RequestManager.getInstance(purchase).getUser().getUsername()));
        assertTrue(purchase.isFinishing());
        assertTrue(prefs.getBoolean("refresh_settings", false));
    }

    @Test
    public void aboutShowsTheVersionAndUpClosesIt() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("version 5.0 (685)", ((TextView) about.findViewById(R.id.AboutVersionText)).getText().toString());
        // btnLeft is the screen's up control, which finishes the activity.
        about.findViewById(R.id.btnLeft).performClick();
        assertTrue(about.isFinishing());
    }
}
