package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayUtils {

    public static boolean isStoreComponentAvailable() {
        return isComponentAvailable("com.dralatec.store.DralatecStore");
    }
    public static boolean isProfileComponentAvailable() {
        return isComponentAvailable("com.dralatec.profile.DralatecProfile");
    }
    public static boolean isLevelUpComponentAvailable() {
        return isComponentAvailable("com.dralatec.levelup.LevelUp");
    }

    private static boolean isComponentAvailable(String className) {
        try {
            // Class.forName loads and initializes the class. It is used here only to detect
            // whether an optional module is on the classpath.
            Class.forName(className);
            DralatecUtils.LogDebug(TAG, "Valid component for relevant class name: " + className);
            return true;
        } catch (ClassNotFoundException ignored) {
            DralatecUtils.LogDebug(TAG, "Will skip this component. Can't find: " + className);
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void asyncTaskExecute(AsyncTask<Object, Object, Object> asyncTask, Object... params){
        // From API 11 on, plain execute() runs tasks one at a time on a shared serial executor.
        // The thread pool keeps these tasks from queuing behind each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else{
            asyncTask.execute(params);
        }
    }

    /**
     * Generates the basic required data for DRALATEC Highway
     *
     * @return the generated JSON data
     * @throws JSONException
     */
    public static JSONObject generateDefaultHighwayJSON() throws JSONException {
        // A null uid means the current GrowHighway uid is used.
        return generateDefaultHighwayJSON(null);
    }

    /**
     * Generates the basic required data for DRALATEC Highway
     * @param dralatecUid the Dralatec UID to use in the result data
     * @return the generated JSON data
     * @throws JSONException
     */
    public static JSONObject generateDefaultHighwayJSON(String dralatecUid) throws JSONException {
        return generateDefaultHighwayJSON(HighwayConfig.getInstance(), dralatecUid);
    }

    /**
     * Generates the basic required data for DRALATEC Highway
     * @param config the configuration
     * @param dralatecUid the Dralatec UID to use in the result data
     * @return the generated JSON data
     * @throws JSONException
     */
    public static JSONObject generateDefaultHighwayJSON(HighwayConfig config, String dralatecUid) throws JSONException {
        // Returns null instead of throwing, so every caller has to handle a null result.
        if (config == null || !config.isInitialized()) {
            DralatecUtils.LogError(TAG, "The service has not been configured");
            return null;
        }

        JSONObject obj = new JSONObject();
        obj.put("gameKey", config.getGameKey());
        obj.put("envKey", config.getEnvKey());
        // Raw offset in hours, ignoring daylight saving. For example, -18,000,000 ms / 3,600,000 =
        // -5.0, and a half-hour zone gives values like 5.5.
        obj.put("clientTimeZone", Calendar.getInstance().getTimeZone().getRawOffset() / (1000.0 * 60 * 60));
        obj.put("clientTime", Calendar.getInstance().getTimeInMillis());
        obj.put("hwVersion", 3);

        // An explicit uid wins over the current one. An empty result leaves the "uid" key out
        // entirely.
        String uid = dralatecUid != null ? dralatecUid : GrowHighway.getInstance().getDralatecUID();
        if (!TextUtils.isEmpty(uid)) {
            obj.put("uid", uid);
        }

        obj.put("deviceId", getDeviceId());
        obj.put("platform", getPlatform());
        obj.put("deviceFamily", "android");
        obj.put("countryCode", getCountry());

        return obj;
    }

    public static String getReferrer() {
        // Only a non-empty value is kept, so an empty referrer is read from storage again on every
        // call.
        if (TextUtils.isEmpty(sReferrer)) {
            sReferrer = KeyValueStorage.getValue("dralatec.referrer");
        }
        return sReferrer;
    }

    /**
     * generates the unique device id for the user
     * @return the device id
     */
    public static synchronized String getDeviceId() {
        // Computed once per process. The advertising ID is preferred, and the generic device ID is
        // used only when it is unavailable. Because this method is synchronized, concurrent first
        // callers wait for the lookup.
        if (sDeviceId == null) {
            sDeviceId = getIdfa();
            if (sDeviceId == null) {
                sDeviceId = DralatecUtils.deviceId();
            }
        }

        return sDeviceId;
    }

    /**
     * Generates the device's platform string
     * @return the platform string
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    private static synchronized String getPlatform() {
        // Example: manufacturer "Acme" with model "X1 Pro" gives "acme_x1_pro". A model that
        // already starts with the manufacturer (case-sensitive) is not prefixed again.
        if (sPlatform == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }
            model = model.toLowerCase();
            String[] replacements = {" ", ";", ".", "/", "$"};
            for (String replacement : replacements) {
                model = model.replace(replacement, "_");
            }
            sPlatform = model;
        }
        return sPlatform;
    }

    /**
     * Fetches the Google Advertising Id.
     *
     * returns Advertising Id - if available, otherwise null.
     */
    public static String getIdfa() {
        try {
            // This is a blocking call that must not run on the main thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DralatecApp.getAppContext());
            return adInfo.getId();
        } catch (Error e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        } catch (Exception e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        }

        return null;
    }

    /**
     * Posts a custom request to a custom server URL
     *
     * @param relUrl the custom relative HW URL to post to
     * @param requester an implementation of the ICustomRequestHandler
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomHighwayRequest(String relUrl, ICustomRequestHandler requester) {
        postCustomRequest(HighwayConfig.getInstance().getFullHighwayUrl(relUrl), requester);
    }

    /**
     * Posts a custom request to a custom server URL
     *
     * @param relUrl the custom relative services URL to post to
     * @param requester an implementation of the ICustomRequestHandler
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomServicesRequest(String relUrl, ICustomRequestHandler requester) {
        postCustomRequest(HighwayConfig.getInstance().getFullServicesUrl(relUrl), requester);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static void postCustomRequest(final String fullUrl, final ICustomRequestHandler requester) {
        if (TextUtils.isEmpty(fullUrl) || requester == null) {
            DralatecUtils.LogError(TAG, "Unable to post custom request either URL or requester were not provided");
            return;
        }

        // The order of the trailing arguments, fullUrl and then requester, must match the casts of
        // objects[0] and objects[1].
        asyncTaskExecute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                asyncPostCustomRequest((String)objects[0], (ICustomRequestHandler)objects[1]);
                return null;
            }

            private void asyncPostCustomRequest(String url, ICustomRequestHandler customRequestHandler) {
                // This runs on the task's background thread, so every handler callback is invoked
                // off the main thread.
                if (!NetworkStateReceiver.isNetworkAvailable()) {
                    customRequestHandler.onFail("Unable to perform custom request since network is unavailable", null);
                    return;
                }

                try {
                    // Any exception from here on, including one thrown by the handler's
                    // addCustomJSONData, ends in onFail with a null response.
                    JSONObject postData = generateDefaultHighwayJSON();

                    customRequestHandler.addCustomJSONData(postData);

                    HttpResponse resp = NetUtils.post(postData, fullUrl);
                    // Only status 200 counts as success. Other 2xx codes go to onFail along with
                    // the response, and a missing response is reported as -1.
                    if (resp != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String result = EntityUtils.toString(resp.getEntity());
                        DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + result);
                        // A body that is not a JSON object throws here, so the request is reported
                        // as failed.
                        JSONObject responseJSON = new JSONObject(result);
                        customRequestHandler.onSuccess(responseJSON);
                    } else {
                        int status = resp != null ? resp.getStatusLine().getStatusCode() : -1;
                        customRequestHandler.onFail("Got a server error or status code different than 200 or no response: " + status, resp);
                    }

                } catch (Exception ex) {
                    customRequestHandler.onFail("Unable to send custom request " + ex.getLocalizedMessage(), null);
                }
            }
        }, fullUrl, requester);
    }

    /**
     * Changes values found in the 'postData' of the event to current ones.
     * these values are: gameKey, envKey, and dralatecUid.
     *
     * @param eventObj the event object
     */
    public static void changeOldDataOnEvent(JSONObject eventObj) {
        changeOldDataOnEvent(eventObj, false);
    }

    /**
     * Changes values found in the 'postData' of the event to current ones.
     * these values are: gameKey, envKey, and dralatecUid.
     *
     * @param eventObj the event object
     * @param forceUidChange flag to a force a UID change
     */
    public static void changeOldDataOnEvent(JSONObject eventObj, boolean forceUidChange) {
        // A null event is ignored. An event without "postData" makes getJSONObject throw, which is
        // only logged.
        if (eventObj == null) return;

        try {
            JSONObject postData = eventObj.getJSONObject("postData");
            if (postData != null) {
                String uid = postData.optString("uid");
                // the event's uid is only updated if it's empty or a change is forced
                if (TextUtils.isEmpty(uid) || forceUidChange) {
                    postData.put("uid", GrowHighway.getInstance().getDralatecUID());
                }

                // Unlike uid, the game and environment keys are always overwritten with the
                // current configuration.
                postData.put("gameKey", HighwayConfig.getInstance().getGameKey());
                postData.put("envKey", HighwayConfig.getInstance().getEnvKey());
            }
        }
        catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Can't change values on given event. error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Iterates a JSON object and add his values to a HashMap<String, HashMap<String, Object>>
     * iteration assumes a two leveled json
     */
    public static HashMap<String, HashMap<String, Object>> hashFromJSON(JSONObject source) {
        HashMap<String, HashMap<String, Object>> result = new HashMap<String, HashMap<String, Object>>();

        Iterator<String> jsonIter = source.keys();
        while (jsonIter.hasNext()){
            String key = jsonIter.next();
            try {
                // Top-level values that are not JSON objects are logged and skipped. Inner values
                // are copied as-is, so nested objects stay JSONObject.
                JSONObject jsonObject = source.getJSONObject(key);
                HashMap<String, Object> innerObjectHash = new HashMap<String, Object>();

                Iterator<String> innerJsonIter = jsonObject.keys();
                while(innerJsonIter.hasNext()){
                    String innerKey = innerJsonIter.next();
                    Object innerValue = jsonObject.get(innerKey);
                    innerObjectHash.put(innerKey, innerValue);
                }

                result.put(key, innerObjectHash);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to values JSONObject.");
            }
        }

        return result;
    }

    /**
     * Convert a HashMap<String, HashMap<String, Object>> type to a JSON object
     * iteration assumes a two leveled json
     */
    public static JSONObject jsonFromHash(HashMap<String, HashMap<String, Object>> source) {
        JSONObject resultJSON = new JSONObject();
        for (String key : source.keySet()) {
            HashMap<String, Object> values = source.get(key);
            JSONObject valuesJSON = new JSONObject();
            for (String k : values.keySet()) {
                try {
                    // org.json rejects NaN and infinite numbers. Such an entry is logged and left
                    // out while the other entries are still added.
                    valuesJSON.put(k, values.get(k));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't add value of " + k + " to values JSONObject.");
                }
            }

            try {
                resultJSON.put(key, valuesJSON);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to balances JSONObject.");
            }
        }

        return resultJSON;
    }

    private static synchronized String getCountry() {
        // The locale country comes first, and the geocoded last known location is the fallback.
        if(sCountryCode == null) {
            sCountryCode = DralatecApp.getAppContext().getResources()
                            .getConfiguration().locale.getCountry();
            if (TextUtils.isEmpty(sCountryCode)) {
                        sCountryCode = getCountryFromLocation(getLastKnownLocation());
                        if (TextUtils.isEmpty(sCountryCode)) {
                            // The cache stays null on failure, so every later call retries the
                            // whole lookup, geocoder included.
                            sCountryCode = null;
                            DralatecUtils.LogWarning(TAG, "Cannot get country code.");
                            return "";
                        }
            }
        }

        return sCountryCode;
    }

    private static String getCountryFromLocation(Location location) {
        if (location == null)
            return null;

        String country = null;
        Geocoder geoCoder = new Geocoder(DralatecApp.getAppContext());
        try {
            // Geocoder may do network I/O, and only the first match is used.
            List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                country = addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
        }
        return country;
    }

    private static Location getLastKnownLocation() {
        Location bestLocation = null;
        // Picks the most recent fix across all providers. A missing location permission raises
        // SecurityException, which the catch turns into null.
        try {
            LocationManager locationManager = (LocationManager) DralatecApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null && (bestLocation == null || bestLocation.getTime() < lastKnownLocation.getTime()))
                    bestLocation = lastKnownLocation;
            }
        }
        catch(Exception e) {
            // no location data available.
            bestLocation = null;
        }
        return bestLocation;
    }

    // **** Interfaces ****

    /**
     * Interface to implement when creating a custom request to the DRALATEC server
     */
    public interface ICustomRequestHandler {
        /**
         * Invoked when a successful response was received
         * @param responseJSON the JSON response received from the server
         */
        public void onSuccess(JSONObject responseJSON);

        /**
         * Invoked when the custom request failed
         * @param errorMessage the error message
         * @param response the server response, or null if none was received
         */
        public void onFail(String errorMessage, HttpResponse response);

        /**
         * Adds custom JSON data the default HW data generated for each request
         * NOTE: This shouldn't override the existing fields of the default JSON object generated
         * @param postData the post data
         */
        public void addCustomJSONData(JSONObject postData)  throws JSONException;
    }

    // **** Static Fields ****
    private static String sPlatform = null;
    /**
     * These caches are static and last for the lifetime of the process.
     */
    private static String sDeviceId = null;
    private static String sReferrer = null;
    private static String sCountryCode = null;

    private static final String TAG = "DRALATEC HighwayUtils";
}
