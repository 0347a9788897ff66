/*
 * Collects steps several tests run the same way. Each drives real app code under Robolectric, then
 * runs the main looper or waits with Await.await, so that answers from background requests have
 * been delivered before the next assertion. newRun must come first in a test, before anything asks
 * for a view model. signIn, spotById and server go through the request layer, while the start, tap
 * and menu steps go through views.
 */
package com.calvarix.android;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The steps the tests share: a new run of the app, its start, a tap on a menu row, a sign-in. */
public final class UserSteps {

    private UserSteps() {
    }

    /**
     * What a new run of the app finds: the stand-in server up, and the view models' factory not
     * yet made (it keeps the application it is first given, and each test runs a new one).
     */
    public static void newRun() throws ReflectiveOperationException {
        StandInServer.start();
        // sInstance is the factory's static singleton field; clearing it through reflection makes
        // the next request for a view model build a factory around this test's application rather
        // than an earlier one's.
        java.lang.reflect.Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /** A tap on the app's icon: StartActivity made and shown, its first work done. */
    public static ActivityController<StartActivity> startApp() {
        // setup runs create, start, resume and visible; idle then runs what those steps posted to
        // the main looper.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the side menu and taps a row (its normal or gray button). */
    public static void tapMenuRow(StartActivity activity, int position) {
        // The idle after opening lets the menu list lay out its rows before getChildAt reads them.
        activity.findViewById(R.id.btnMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only rows laid out on screen, so position equals the adapter position
        // only while the first row is at the top.
        View row = ((ListView) activity.findViewById(R.id.menuList)).getChildAt(position);
        // A row shows either button or button_gray; the one clicked is button when VISIBLE,
        // otherwise button_gray.
        View button = row.findViewById(R.id.button);
        (button.getVisibility() == View.VISIBLE ? button : row.findViewById(R.id.button_gray)).performClick();
        // idle runs the work the tap posted before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A spot as the lists get it from the request layer, which keeps it. */
    public static Spot spotById(int id) throws InterruptedException {
        List<Spot> loaded = new ArrayList<>();
        // Only onSpotsLoaded records anything; after a failed load the list stays empty, so await
        // fails after its turns.
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).requestSpotById(id, new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override public void onSpotsLoaded(List<Spot> spots) { loaded.addAll(spots); }
            @Override public void onSpotLoadFailed() { }
            @Override public void onInfoLoaded(double[] info) { }
            @Override public void onSpotMarkerLoaded(Spot spot) { }
        });
        // await runs the looper until the answer has arrived; the first spot in it is returned.
        await(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    /** A sign-in through the request layer, as an earlier run of the app leaves it signed in. */
    public static void signIn(String username, String password) throws InterruptedException {
        RequestManager requestManager = RequestManager.getInstance(RuntimeEnvironment.getApplication());
        // loginFailed fails the test at once; loginSuccess needs no action because isSignedIn is
        // polled below.
        requestManager.signIn(username, password, new IAuthentificationListener() {
            @Override public void loginSuccess() { }
            @Override public void loginFailed() { fail("sign-in refused"); }
            @Override public void logoutSuccess() { }
            @Override public void loadPreferencesData() { }
        });
        // The step ends only when RequestManager itself reports the account signed in.
        await(requestManager::isSignedIn);
    }

    /** A sign-in from the side menu's header, until the menu shows the account. */
    public static void signInFromTheMenu(StartActivity activity, String username, String password) throws InterruptedException {
        activity.findViewById(R.id.btnMenu).performClick();
        activity.findViewById(R.id.left_menu_sign_in).performClick();
        // getLatestDialog returns the dialog the sign-in click just showed; the cast gives access
        // to its fields and buttons.
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The positive button sends the sign-in; the wait ends only when left_menu_name reads
        // exactly the username typed.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ((TextView) activity.findViewById(R.id.left_menu_name)).getText().toString().equals(username));
    }

    /** The signed-in account's alert data on the server (call, and the list it answers), as the app's requests get it. */
    public static JSONArray server(String call, String list) throws Exception {
        // The URL comes from UrlBuilder, which the app's requests use too, so it carries whatever
        // they carry.
        String url = new UrlBuilder(RuntimeEnvironment.getApplication(), "/wxengine/rest/alert/" + call).getURI().toString();
        // openStream performs a plain GET; try-with-resources closes the stream even when parsing
        // throws.
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is decoded as UTF-8; getJSONArray throws when list is absent, which
            // fails the calling test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(list);
        }
    }
}
