/*
 * Calls RequestManager, SpotSetRequest and Request directly, with no screen, and checks their
 * callbacks and what RequestManager keeps. Each test starts from UserSteps.newRun. Requests run on
 * AsyncTask's thread pool, and await polls fields that the listener classes set when callbacks
 * arrive, so results are read only after the awaited field changes.
 */
package com.calvarix.android.request;

import static com.calvarix.android.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;

import com.calvarix.android.UserSteps;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IAuthentificationListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;

/** The request layer against the stand-in server, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newRun() throws ReflectiveOperationException {
        UserSteps.newRun();
    }

    private static class Outcome implements IAuthentificationListener {
        /**
         * Stays null until a callback arrives; a later callback overwrites an earlier one.
         */
        String result;

        @Override public void loginSuccess() { result = "loginSuccess"; }
        @Override public void loadPreferencesData() { result = "loadPreferencesData"; }
        @Override public void loginFailed() { result = "loginFailed"; }
        @Override public void logoutSuccess() { result = "logoutSuccess"; }
    }

    private static class Spots implements SpotSetRequest.IOnSpotSetRequestListener {
        List<Spot> spots;
        boolean failed;

        @Override public void onSpotsLoaded(List<Spot> spots) { this.spots = spots; }
        @Override public void onSpotLoadFailed() { failed = true; }
        @Override public void onInfoLoaded(double[] info) { }
        @Override public void onSpotMarkerLoaded(Spot spot) { }
    }

    @Test
    public void signInKeepsTheAccountWithItsMemberLevelAndAWrongPasswordIsRefused() throws Exception {
        RequestManager requestManager = RequestManager.getInstance(context);
        // Before any sign-in the user's member id is "-1".
        assertEquals("-1", requestManager.getUser().getMemberId());

        Outcome refused = new Outcome();
        // A wrong password must call loginFailed and leave the manager signed out.
        requestManager.signIn("kai", "not-his-password", refused);
        await(() -> refused.result != null);
        assertEquals("loginFailed", refused.result);
        assertFalse(requestManager.isSignedIn());

        Outcome signedIn = new Outcome();
        requestManager.signIn("kai", "windy123", signedIn);
        await(() -> signedIn.result != null);
        assertEquals("loginSuccess", signedIn.result);
        assertTrue(requestManager.isSignedIn());
        assertEquals("pro", requestManager.getUser().getMemberLevelName());
        // Signing in keeps both the level name and its number on the user.
        assertEquals("49", requestManager.getUser().getMemberLevel());
    }

    @Test
    public void aSpotSetIsStoredAndReadBackByIdWithItsObservations() throws Exception {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList")
                .addParameter("spot_list", "101,412,").addParameter("units_wind", "kts");
        Spots listener = new Spots();
        // The URL is passed as the task's parameter; the thread pool lets it run at once instead
        // of waiting behind other AsyncTasks.
        new SpotSetRequest(context, SpotSetRequest.MODE_LIST, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        await(() -> listener.spots != null);
        assertEquals(2, listener.spots.size());

        RequestManager requestManager = RequestManager.getInstance(context);
        // Spots loaded by the request are kept in RequestManager and read back by id.
        Spot bay = requestManager.getSpotById(101);
        assertEquals("Calva Bay", bay.getName());
        assertEquals(14.2, bay.getWindSpeedAverage(), 0.01);
        assertEquals(315, bay.getWindDirectionDeg());
        assertEquals(16.4, bay.getAirTemp(), 0.01);
        Spot harbour = requestManager.getSpotById(412);
        assertEquals("Harbour Point", harbour.getName());
        assertEquals(11.8, harbour.getWindSpeedAverage(), 0.01);
    }

    @Test
    public void aRefusedSpotSetIsAFailureAndStoresNothing() throws Exception {
        // The second id is not a number, so the server refuses the list; the listener must get
        // onSpotLoadFailed and even spot 101 must not be stored.
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList").addParameter("spot_list", "101,harbour,");
        Spots listener = new Spots();
        new SpotSetRequest(context, SpotSetRequest.MODE_LIST, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        await(() -> listener.failed);
        assertEquals(null, RequestManager.getInstance(context).getSpotById(101));
    }

    @Test
    public void anUnreachableServerGivesAnEmptyAnswerAndTheLostConnectionBroadcast() throws Exception {
        UrlBuilder nowhere = new UrlBuilder(context, "/") {
            @Override
            public URI getURI() {
                // A loopback port the test expects nothing to answer on, so the connection fails.
                return URI.create("http://127.0.0.1:1/");
            }
        };
        JSONObject[] answer = new JSONObject[1];
        new Request(context) {
            @Override
            protected void onPostExecute(JSONObject result) {
                answer[0] = result;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nowhere);
        await(() -> answer[0] != null);
        // A failed connection gives an empty JSONObject, not null.
        assertEquals(0, answer[0].length());
        // The failure must also send the LOST_CONNECTION broadcast, as the first broadcast of the
        // run.
        assertEquals(Request.LOST_CONNECTION, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
