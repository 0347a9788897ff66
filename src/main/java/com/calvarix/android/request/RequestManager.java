/*
 * Builds REST calls under "/wxengine/rest/", runs them in parallel on the AsyncTask pool and
 * routes answers to listeners or handlers. It keeps the signed-in account in step in three places:
 * the preferences JSON, the provider's user table and WFHelper. AccountRequest saves
 * account-changing answers on the worker thread before callbacks fire, and clearAccount undoes all
 * three places and restores the device's own favourites. getUser caches the parsed account keyed
 * by the stored JSON string, so the cache follows any writer of "currentUser". Several methods
 * read or write the provider synchronously on the calling thread.
 */
package com.calvarix.android.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.CalvaRixProvider;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.google.gson.Gson;
import com.weatherflow.library.WFHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's account and spot requests. The signed-in account is kept in the preferences
 * "wfPrefs"/"currentUser" (Gson JSON of User, which User.changeProfileTo rewrites) and in the
 * provider's user table; the maker's library keeps its own copy (WFHelper). Signed out, getUser()
 * is a guest with member id "-1". Listeners and handlers hear back on the main thread.
 */
public class RequestManager {
    private static final String PREFS = "wfPrefs";
    private static final String CURRENT_USER = "currentUser";

    /**
     * The single instance; it is replaced when a call arrives with a different context (see
     * getInstance).
     */
    private static RequestManager instance;

    private final Context context;
    private final Gson gson = new Gson();
    private User user;
    /**
     * The "currentUser" string the cached user was parsed from. getUser compares the stored string
     * against it to know when to read again.
     */
    private String userJson;

    private RequestManager(Context context) {
        this.context = context;
    }

    public static synchronized RequestManager getInstance(Context context) {
        // Keeps the application context; the caller's own context is used only when
        // getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by identity. With no application context, each distinct context
        // passed in replaces the instance and drops its cached user.
        if (instance == null || instance.context != app) {
            instance = new RequestManager(app);
        }
        return instance;
    }

    /* ---------------- account ---------------- */

    public boolean isSignedIn() {
        // The guest, and table rows with an empty or null token, both count as signed out.
        String token = getUser().getToken();
        return token != null && !token.isEmpty();
    }

    /**
     * The signed-in account, read again whenever "currentUser" changed (a profile switch), or the
     * guest. Changes made on the returned object last until then.
     */
    public synchronized User getUser() {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CURRENT_USER, "");
        // For example, saveAccount writes new JSON, so the next call sees json differ from
        // userJson and parses it again. The same string returns the cached object, edits included.
        if (user == null || !json.equals(userJson)) {
            // An empty preference falls back to the table; after clearAccount that is empty too,
            // so the result is the guest. Once the user is cached against "", the table is not
            // read again until the string changes.
            User stored = json.isEmpty() ? readUserTable() : gson.fromJson(json, User.class);
            user = stored != null ? stored : guest();
            userJson = json;
        }
        return user;
    }

    private static User guest() {
        User guest = new User();
        guest.setMemberId("-1");
        guest.setMemberLevel("0");
        guest.setMemberLevelName("");
        guest.setUsername("");
        guest.setEmail("");
        guest.setToken("");
        guest.setCanToggleAds("false");
        guest.setShowAds("true");
        return guest;
    }

    /** The account row of the provider's user table, or null. */
    private User readUserTable() {
        // Try-with-resources closes the cursor and accepts a null one; only the first row is read.
        try (Cursor c = context.getContentResolver().query(User.Users.CONTENT_URI, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            User u = new User();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent from
            // the cursor.
            u.setUsername(c.getString(c.getColumnIndexOrThrow(User.Users.USERNAME)));
            u.setEmail(c.getString(c.getColumnIndexOrThrow(User.Users.EMAIL)));
            u.setToken(c.getString(c.getColumnIndexOrThrow(User.Users.TOKEN)));
            u.setAccessLevel(c.getInt(c.getColumnIndexOrThrow(User.Users.ACCESS_LEVEL)));
            u.setZip(c.getInt(c.getColumnIndexOrThrow(User.Users.ZIP)));
            u.setActiveProfileId(c.getInt(c.getColumnIndexOrThrow(User.Users.PROFILE_ID)));
            u.setMemberId(c.getString(c.getColumnIndexOrThrow(User.Users.MEMBER_ID)));
            u.setMemberLevel(c.getString(c.getColumnIndexOrThrow(User.Users.MEMBER_LEVEL)));
            u.setMemberLevelName(c.getString(c.getColumnIndexOrThrow(User.Users.MEMBER_LEVEL_NAME)));
            u.setShowAds(c.getString(c.getColumnIndexOrThrow(User.Users.SHOW_ADS)));
            u.setShowAdsToggle(c.getString(c.getColumnIndexOrThrow(User.Users.SHOW_ADS_TOGGLE)));
            u.setDefaultAdsToggleState(c.getString(c.getColumnIndexOrThrow(User.Users.DEFAULT_TOGGLE_STATE)));
            u.setCanToggleAds(c.getString(c.getColumnIndexOrThrow(User.Users.CAN_TOGGLE_ADS)));
            return u;
        }
    }

    /**
     * Keeps the account of a server answer as the signed-in one, everywhere it is kept. The
     * profile chosen on this device stays active while it is the same account.
     */
    synchronized void saveAccount(JSONObject member) {
        // Read before anything is overwritten, so the active profile of the account signed in
        // until now can be carried over.
        User previous = getUser();
        User u = new User();
        u.setMemberId(member.optString("member_id"));
        u.setUsername(member.optString("username"));
        u.setEmail(member.optString("email"));
        u.setToken(member.optString("token"));
        u.setAccessLevel(member.optInt("access_level"));
        u.setZip(member.optInt("zip"));
        u.setMemberLevel(member.optString("member_level"));
        u.setMemberLevelName(member.optString("member_level_name"));
        u.setPrimaryActivity(member.optString("primary_activity"));
        u.setShowAds(member.optString("show_ads"));
        u.setShowAdsToggle(member.optString("show_ads_toggle"));
        u.setDefaultAdsToggleState(member.optString("default_ads_toggle_state"));
        u.setCanToggleAds(member.optString("can_toggle_ads"));
        // For example, previous member "42" with active profile 7 and an answer for member "42"
        // with active_profile_id 3 keeps 7. A different member, or a previous profile of 0, takes
        // 3.
        boolean sameAccount = u.getMemberId().equals(previous.getMemberId());
        u.setActiveProfileId(sameAccount && previous.getActiveProfileId() != 0
                ? previous.getActiveProfileId() : member.optInt("active_profile_id"));

        // commit writes synchronously on the worker thread of AccountRequest. The new string makes
        // getUser parse again on its next call.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CURRENT_USER, gson.toJson(u)).commit();
        ContentResolver resolver = context.getContentResolver();
        // Deleting every row first keeps the table to the one account row that readUserTable
        // reads.
        resolver.delete(User.Users.CONTENT_URI, null, null);
        ContentValues row = new ContentValues();
        row.put(User.Users.USERNAME, u.getUsername());
        row.put(User.Users.EMAIL, u.getEmail());
        row.put(User.Users.TOKEN, u.getToken());
        row.put(User.Users.ACCESS_LEVEL, u.getAccessLevel());
        row.put(User.Users.ZIP, u.getZip());
        row.put(User.Users.PROFILE_ID, u.getActiveProfileId());
        row.put(User.Users.MEMBER_ID, u.getMemberId());
        row.put(User.Users.MEMBER_LEVEL, u.getMemberLevel());
        row.put(User.Users.MEMBER_LEVEL_NAME, u.getMemberLevelName());
        row.put(User.Users.SHOW_ADS, u.getShowAds());
        row.put(User.Users.SHOW_ADS_TOGGLE, u.getShowAdsToggle());
        row.put(User.Users.DEFAULT_TOGGLE_STATE, u.getDefaultAdsToggleState());
        row.put(User.Users.CAN_TOGGLE_ADS, u.getCanToggleAds());
        resolver.insert(User.Users.CONTENT_URI, row);
        // The library receives the raw member object, not the User built above.
        WFHelper.getInstance().saveUser(context, member);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("trial_msg", member.optString("trial_msg", "unavailable")).commit();
    }

    /**
     * Forgets the signed-in account everywhere it is kept. The spots table, where the account's
     * answers marked its favourites, gets back the device's own ("local_favorites", in order).
     */
    synchronized void clearAccount() {
        // This method and getUser both lock the instance, so no getUser call sees the preference
        // gone while the table row still exists.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CURRENT_USER).commit();
        context.getContentResolver().delete(User.Users.CONTENT_URI, null, null);
        WFHelper.getInstance().clearUser(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("trial_msg").commit();
        ContentValues row = new ContentValues();
        // First every stored spot loses its favourite mark, since the marks came from the
        // account's answers.
        row.put("is_favorite", false);
        context.getContentResolver().update(Spot.Spots.CONTENT_URI, row, null, null);
        // For example, "12,40," splits to ["12","40"] because split drops trailing empty strings,
        // so spot 12 gets order 0 and spot 40 gets order 1.
        String[] ids = PreferenceManager.getDefaultSharedPreferences(context).getString("local_favorites", "").split(",");
        // The same ContentValues is reused. is_favorite is overwritten to true, and
        // favorite_sort_order is replaced on each pass.
        row.put("is_favorite", true);
        for (int i = 0; i < ids.length; i++) {
            row.put("favorite_sort_order", i);
            context.getContentResolver().update(Spot.Spots.CONTENT_URI, row, "_id = ?", new String[]{ids[i]});
        }
    }

    /** An account request whose good answer, when it carries a member, becomes the signed-in account. */
    private abstract class AccountRequest extends Request {
        /**
         * Being an inner class, it uses the manager's context and can call saveAccount.
         */
        AccountRequest() {
            super(RequestManager.this.context);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... builders) {
            JSONObject answer = super.doInBackground(builders);
            // Runs on the worker thread, so the account is stored before onAnswer runs on the main
            // thread, and callbacks already read the new getUser().
            if (isSuccess(answer) && answer.optJSONObject("member") != null) {
                saveAccount(answer.optJSONObject("member"));
            }
            return answer;
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // onAnswer gets the success flag together with the raw answer, for messages and extra
            // fields.
            onAnswer(isSuccess(answer), answer);
        }

        abstract void onAnswer(boolean success, JSONObject answer);
    }

    private void send(Request request, UrlBuilder url) {
        // The thread pool lets requests run at the same time rather than one after another, so
        // answers may arrive in any order.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private UrlBuilder url(String call) {
        // Each builder already carries the API key, the current token and the units (see
        // UrlBuilder).
        return new UrlBuilder(context, "/wxengine/rest/" + call);
    }

    private static void reply(Handler handler, int what, Object obj) {
        // A null handler just drops the reply, so callers may choose not to listen.
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what, obj));
        }
    }

    /**
     * Signs in: loginSuccess() once the account is kept, loginFailed() when refused or unreachable,
     * after a toast with the server's reason.
     */
    public void signIn(String username, String password, final IAuthentificationListener listener) {
        // Built before the request runs, so the token of any account signed in at this moment is
        // sent along.
        UrlBuilder url = url("member/login").addParameter("username", username).addParameter("password", password);
        send(new AccountRequest() {
            @Override
            void onAnswer(boolean success, JSONObject answer) {
                if (success) {
                    listener.loginSuccess();
                } else {
                    // When the server is unreachable, statusMessage gives "Unable to connect".
                    Toast.makeText(context, Request.statusMessage(answer), Toast.LENGTH_LONG).show();
                    listener.loginFailed();
                }
            }
        }, url);
    }

    /** Signs out on this device at once, tells the server to end the session, then logoutSuccess(). */
    public void signOut(IAuthentificationListener listener) {
        // Built before clearAccount because UrlBuilder copies the current token; after
        // clearAccount there would be no token to end the session with.
        UrlBuilder url = url("member/logout");
        clearAccount();
        // Nothing examines the answer, and logoutSuccess follows without waiting for it.
        send(new Request(context), url);
        if (listener != null) {
            listener.logoutSuccess();
        }
    }

    /**
     * Checks the session with the server and refreshes the account (member level, trial message):
     * loadPreferencesData() when refreshed or when no account is signed in, logoutSuccess() when
     * the server no longer accepts the session (the app is then signed out), loginFailed() when the
     * server can't be reached.
     */
    public void checkToken(final IAuthentificationListener listener) {
        // No token means there is nothing to check, so the guest goes straight on.
        if (!isSignedIn()) {
            listener.loadPreferencesData();
            return;
        }
        send(new AccountRequest() {
            @Override
            void onAnswer(boolean success, JSONObject answer) {
                if (success) {
                    listener.loadPreferencesData();
                } else if (answer.has("status")) {
                    clearAccount();
                    listener.logoutSuccess();
                } else {
                    listener.loginFailed();
                }
            }
        }, url("member/checkToken"));
    }

    /**
     * Creates an account and signs in as it. The handler gets what 0, or what 1 with the server's
     * message.
     */
    public void createFreeAccount(String email, String password, boolean newsletter, final Handler handler) {
        UrlBuilder url = url("member/createFreeAccount").addParameter("email", email)
                .addParameter("password", password).addParameter("newsletter", String.valueOf(newsletter));
        send(new AccountRequest() {
            @Override
            void onAnswer(boolean success, JSONObject answer) {
                // The codes here are 0 for success and 1 for failure, unlike the profile methods'
                // 1 and 2. obj is the server's message in both cases.
                reply(handler, success ? 0 : 1, Request.statusMessage(answer));
            }
        }, url);
    }

    /**
     * Gives the signed-in account (currentUsername) a new e-mail address; the server checks its
     * password. The handler gets what 0, or what 1 with the server's message.
     */
    public void updateUserAccount(String newEmail, String currentUsername, String password, final Handler handler) {
        UrlBuilder url = url("member/updateAccount").addParameter("username", currentUsername)
                .addParameter("new_email", newEmail).addParameter("password", password);
        send(new AccountRequest() {
            @Override
            void onAnswer(boolean success, JSONObject answer) {
                // The same codes apply. A good answer carrying a member object also rewrites the
                // stored account, for example its new e-mail.
                reply(handler, success ? 0 : 1, Request.statusMessage(answer));
            }
        }, url);
    }

    /** Deletes the signed-in account if the password is its own; signs out on success. */
    public void deleteAccount(String password, DeleteAccountRequest.IOnDeleteAccountListener listener) {
        // Only DeleteAccountRequest signs out, and only on success, so a refused call leaves the
        // account in place.
        send(new DeleteAccountRequest(context, listener), url("member/deleteAccount").addParameter("password", password));
    }

    /** Has the server mail a password-reset link to the account of that username or e-mail. */
    public void resetPassword(String username, ResetPassRequest.IOnResetPassRequestListener listener) {
        // The listener learns only success or failure, without the server's message.
        send(new ResetPassRequest(context, listener), url("member/resetPassword").addParameter("username", username));
    }

    /** Registers this phone for the account's alerts with its push token. */
    public void registerDevice(String pushToken) {
        // There is no listener, and the answer is dropped.
        send(new Request(context), url("member/registerDevice").addParameter("push_token", pushToken)
                .addParameter("device_type_id", AlertDevice.TYPE_ANDROID));
    }

    /** Adds a favourites profile to the account. The handler gets what 1, or 2 when refused. */
    public void addProfile(String name, final Handler handler) {
        // As an AccountRequest, an answer carrying a member also updates the stored account.
        send(new AccountRequest() {
            @Override
            void onAnswer(boolean success, JSONObject answer) {
                reply(handler, success ? 1 : 2, null);
            }
        }, url("profile/addProfile").addParameter("name", name));
    }

    /**
     * Deletes a favourites profile. When it was the active one, the server's default profile
     * becomes active. The handler gets what 1, or 2 when refused.
     */
    public void deleteProfile(final Context context, final String profileId, final Handler handler) {
        send(new AccountRequest() {
            @Override
            void onAnswer(boolean success, JSONObject answer) {
                // The profile id is compared as text; for example, active profile 7 matches "7".
                if (success && String.valueOf(getUser().getActiveProfileId()).equals(profileId)) {
                    // The context here is the method's parameter, which shadows the manager's own
                    // field.
                    getUser().changeProfileTo(context, answer.optInt("default_profile_id"));
                }
                reply(handler, success ? 1 : 2, null);
            }
        }, url("profile/deleteProfile").addParameter("profile_id", profileId));
    }

    /** Remembers the spots of the last search in the provider's last_search table. */
    public void setLastSearchIDs(int[] spotIds) {
        // Runs on the calling thread; an empty array leaves the table empty.
        ContentResolver resolver = context.getContentResolver();
        Uri lastSearch = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/last_search");
        // Cleared first, so the table holds only the newest search, inserted in the array's order.
        resolver.delete(lastSearch, null, null);
        for (int spotId : spotIds) {
            ContentValues row = new ContentValues();
            row.put("spot_id", spotId);
            resolver.insert(lastSearch, row);
        }
    }

    /* ---------------- spots ---------------- */

    /** The spot stored in the provider's spots table, or null. */
    public Spot getSpotById(int spotId) {
        // A synchronous query; SpotSetRequest calls it from its worker thread.
        try (Cursor c = context.getContentResolver().query(Spot.Spots.spotUri(spotId), null, null, null, null)) {
            return c != null && c.moveToFirst() ? Spot.fromCursor(c) : null;
        }
    }

    /** The spots stored as favourites on this device. */
    public ArrayList<Spot> getLocalFavorites() {
        ArrayList<Spot> spots = new ArrayList<>();
        // Favourites are the rows flagged "1", ordered by the favorite_sort_order that
        // clearAccount and addSpotToProfile set.
        try (Cursor c = context.getContentResolver().query(Spot.Spots.CONTENT_URI, null, "is_favorite = ?", new String[]{"1"}, "favorite_sort_order")) {
            while (c != null && c.moveToNext()) {
                spots.add(Spot.fromCursor(c));
            }
        }
        return spots;
    }

    private void requestSpots(UrlBuilder url, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // Always list mode, so these listeners get onSpotsLoaded and never single markers.
        send(new SpotSetRequest(context, SpotSetRequest.MODE_LIST, listener), url);
    }

    /** Fetches one spot from the server (stored, then handed over as a list of one). */
    public void requestSpotById(int spotId, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // The list is comma-terminated; for example, spot 12 sends "12,".
        requestSpots(url("spot/getSpotSetByList").addParameter("spot_list", spotId + ","), listener);
    }

    public void getSpotByIdAsync(int spotId, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // Same call as requestSpotById.
        requestSpotById(spotId, listener);
    }

    /** The spots around a point, nearest first. */
    public void getSpotSetByLocation(double lat, double lon, SpotSetRequest.IOnSpotSetRequestListener listener) {
        requestSpots(url("spot/getSpotSetByLatLon").addParameter("lat", String.valueOf(lat))
                .addParameter("lon", String.valueOf(lon)), listener);
    }

    /** The favourites of the signed-in account's active profile. */
    public void getFavorites(SpotSetRequest.IOnSpotSetRequestListener listener) {
        // The profile id goes through the int overload of addParameter.
        requestSpots(url("profile/getFavorites").addParameter("profile_id", getUser().getActiveProfileId()), listener);
    }

    /**
     * Makes the spot a favourite: of the active profile on the server when signed in, else on
     * this device. The handler (may be null) gets what 1, or 2 when refused.
     */
    public void addSpotToProfile(final Spot spot, final Handler handler) {
        // When signed out, all the work happens synchronously on the calling thread and the
        // handler gets 1 at once.
        if (!isSignedIn()) {
            spot.setFavorite(true);
            // Appends at the end: with 3 local favourites, the new spot gets order 3.
            spot.setFavoriteSortOrder(getLocalFavorites().size());
            context.getContentResolver().insert(Spot.Spots.CONTENT_URI, spot.toContentValues());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Appends "id," so the list keeps the form clearAccount splits; for example, "12,"
            // becomes "12,40,".
            prefs.edit().putString("local_favorites", prefs.getString("local_favorites", "") + spot.getSpotId() + ",").commit();
            reply(handler, 1, null);
            return;
        }
        UrlBuilder url = url("profile/addSpot").addParameter("profile_id", getUser().getActiveProfileId())
                .addParameter("spot_id", spot.getSpotId());
        send(new Request(context) {
            @Override
            protected JSONObject doInBackground(UrlBuilder... builders) {
                JSONObject answer = super.doInBackground(builders);
                // The spot is stored as a favourite only after the server accepts, and
                // local_favorites is not touched on this path.
                if (isSuccess(answer)) {
                    spot.setFavorite(true);
                    context.getContentResolver().insert(Spot.Spots.CONTENT_URI, spot.toContentValues());
                }
                return answer;
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                reply(handler, isSuccess(answer) ? 1 : 2, null);
            }
        }, url);
    }

    /**
     * Downloads a spot's thumbnail graph (its forecast, or its recent wind) to a cache file. The
     * handler gets what 1 with obj the file's absolute path, or what 2.
     */
    public void getThumbnailGraph(final int spotId, final boolean forecast, final Handler handler) {
        // Built on the calling thread, so the token and units are those in force at the moment of
        // the call.
        final String url = url("graph/getThumbnailGraph").addParameter("spot_id", spotId)
                .addParameter("type", forecast ? "forecast" : "wind").getURI().toString();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                // One file per spot and type, for example thumbnail_12_forecast.png or
                // thumbnail_12.png for spot 12, overwritten on each download.
                File file = new File(context.getCacheDir(), "thumbnail_" + spotId + (forecast ? "_forecast" : "") + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Passing false turns any refusal into an IOException, so an error body is
                    // never written as the image.
                    out.write(Request.get(url, false));
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    // Any I/O failure, a refusal included, ends as what 2 with a null obj.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String path) {
                reply(handler, path != null ? 1 : 2, path);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
