package com.dralatec.highway;

import android.os.AsyncTask;

import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short calls into Highway for the sync module.
 */
public class BridgeUtils {

    /** Sends a Highway event. */
    public static void sendEvent(String name, JSONObject extra) {
        // Every call here goes through the GrowHighway singleton, which is created on first use
        // even if initialize has not run.
        GrowHighway.getInstance().sendEvent(name, extra);
    }

    /** @return the Highway uid */
    public static String getDralatecUID() {
        return GrowHighway.getInstance().getDralatecUID();
    }

    /** @return the Highway uid's type */
    public static HighwayUidType getUIDType() {
        return GrowHighway.getInstance().getUIDType();
    }

    /** @return true while the social uid came from a login in this run */
    public static boolean isSocialConnect() {
        return GrowHighway.getInstance().isSocialConnect();
    }

    /** @return the default Highway post data */
    public static JSONObject generateDefaultHighwayJSON() throws JSONException {
        return HighwayUtils.generateDefaultHighwayJSON();
    }

    /** @return the default Highway post data for the given uid */
    public static JSONObject generateDefaultHighwayJSON(String uid) throws JSONException {
        return HighwayUtils.generateDefaultHighwayJSON(uid);
    }

    /**
     * Runs the task on the thread pool from API 11 on, so it does not queue behind other
     * AsyncTasks.
     */
    public static void asyncTaskExecute(AsyncTask<Object, Object, Object> asyncTask, Object... params) {
        HighwayUtils.asyncTaskExecute(asyncTask, params);
    }

    /** Posts a request to the services server. */
    public static void postCustomServicesRequest(String relUrl, HighwayUtils.ICustomRequestHandler handler) {
        HighwayUtils.postCustomServicesRequest(relUrl, handler);
    }

    /** Posts a request to the services server for the given uid (the current one when null). */
    public static void postCustomServicesRequest(String relUrl, final String uid, final HighwayUtils.ICustomRequestHandler handler) {
        // With no uid, the default post data already carries the current Highway uid, if there is
        // one.
        if (uid == null) {
            postCustomServicesRequest(relUrl, handler);
            return;
        }

        postCustomServicesRequest(relUrl, new HighwayUtils.ICustomRequestHandler() {
            @Override
            public void onSuccess(JSONObject responseJSON) {
                handler.onSuccess(responseJSON);
            }

            @Override
            public void onFail(String errorMessage, HttpResponse response) {
                handler.onFail(errorMessage, response);
            }

            @Override
            public void addCustomJSONData(JSONObject postData) throws JSONException {
                // Added before the caller's handler runs, so a "uid" put by the handler replaces
                // this one.
                postData.put("uid", uid);
                handler.addCustomJSONData(postData);
            }
        });
    }

    /** @return true when the network is available */
    public static boolean isNetworkAvailable() {
        return NetworkStateReceiver.isNetworkAvailable();
    }

    /**
     * Posts the data as given, without the default Highway fields, and returns the response to the
     * caller.
     */
    public static HttpResponse post(JSONObject data, String url) throws IOException {
        return NetUtils.post(data, url);
    }

    /** @return the response's body */
    public static String getResponseString(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity());
    }
}
