/*
 * Sends the library's account calls through one private send, which builds the URL, runs a Request
 * on AsyncTask's shared pool and, on the main thread, turns the answer's status into Message.what
 * and lets a per-call Reply pick Message.obj. Each public method only names its call, its extra
 * parameters and its Reply; checkToken also saves the member object through WFHelper. The
 * singleton holds no state between calls.
 */
package com.weatherflow.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;
import com.weatherflow.library.WFHelper;
import com.weatherflow.library.data.Profile;
import com.weatherflow.library.data.Profiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's account requests. Each answers through the caller's Handler on the main thread,
 * with Message.what the server's status code (-1: unreachable) and obj as each method says.
 */
public class RequestManager {
    private static RequestManager instance;

    /**
     * Made on first use; synchronized so concurrent first callers share one instance.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /** Answers one request: returns the Message.obj for the answer. */
    private interface Reply {
        /**
         * success is true only for status code 0, so a Reply also decides obj for refused and
         * unreachable answers.
         */
        Object obj(JSONObject answer, boolean success);
    }

    private void send(Context context, String call, String apiKey, String token, final Handler handler,
                      final Reply reply, String... parameters) {
        // Every call carries the API key; wf_token only when a token is given, so a signed-out
        // caller passes null.
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/" + call).addParameter("api_key", apiKey);
        if (token != null) {
            url.addParameter("wf_token", token);
        }
        // parameters are name, value pairs; an odd trailing name has no value and is skipped, e.g.
        // three items send only the first pair.
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            url.addParameter(parameters[i], parameters[i + 1]);
        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets calls run in parallel instead of
        // queueing on AsyncTask's serial default; onPostExecute then runs on the main thread.
        new Request(context) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                JSONObject status = answer.optJSONObject("status");
                // A missing status object and a missing status_code both become -1, the code for
                // an unreachable server, e.g. an answer with only "profiles" is reported as -1.
                int code = status == null ? -1 : status.optInt("status_code", -1);
                // Message.obtain makes the handler the target, the code what and the Reply's value
                // obj; sendMessage queues it on the handler's thread.
                handler.sendMessage(Message.obtain(handler, code, reply.obj(answer, code == 0)));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Checks the signed-in session and refreshes the library's copy of the account. obj is the
     * server's message.
     */
    public void checkToken(final Context context, String apiKey, Handler handler) {
        // The token is read from the stored account rather than passed in by the caller.
        send(context, "member/checkToken", apiKey, WFHelper.getInstance().getToken(context), handler, new Reply() {
            @Override
            public Object obj(JSONObject answer, boolean success) {
                if (success) {
                    // Only a success replaces the stored account, so a refused check leaves the
                    // old copy in place.
                    WFHelper.getInstance().saveUser(context, answer.optJSONObject("member"));
                }
                return Request.statusMessage(answer);
            }
        });
    }

    /** The account's favourites profiles. obj is a Profiles, empty when refused. */
    public void getProfiles(Context context, String apiKey, String token, Handler handler) {
        send(context, "profile/getProfiles", apiKey, token, handler, new Reply() {
            @Override
            public Object obj(JSONObject answer, boolean success) {
                Profiles profiles = new Profiles();
                JSONArray array = answer.optJSONArray("profiles");
                // A missing array yields an empty Profiles; each entry's id and name fall back to
                // 0 and "" when absent.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject profile = array.optJSONObject(i);
                    profiles.getProfiles().add(new Profile(profile.optInt("profile_id"), profile.optString("name")));
                }
                return profiles;
            }
        });
    }

    /**
     * Adds a container (a saved page such as a forecast, with its JSON data) to a favourites
     * profile. obj is a Boolean: whether it was added.
     */
    public void addContainerToProfile(Context context, String apiKey, String token, Handler handler, int profileId,
                                      String containerType, String jsonData, String name) {
        // The container goes as four extra pairs: profile_id, container_type, data and name.
        send(context, "profile/addContainer", apiKey, token, handler, new Reply() {
            @Override
            public Object obj(JSONObject answer, boolean success) {
                // The boxed flag becomes obj: true only for status 0.
                return success;
            }
        }, "profile_id", String.valueOf(profileId), "container_type", containerType, "data", jsonData, "name", name);
    }
}
