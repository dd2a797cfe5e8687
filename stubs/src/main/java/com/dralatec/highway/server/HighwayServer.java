// Stand-in for the Highway game server (not part of this source): a plain local server for tests and the example.
package com.dralatec.highway.server;

import com.dralatec.DralatecUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP server on 127.0.0.1 answering the paths the Highway client posts to. Every POST body
 * is a JSON object and every answer a JSON object; answers are computed from what the server was
 * sent and what a test or the example put into it. Paths are given without the leading slash,
 * e.g. "hotlanes/meta". All members but stop are synchronized on the server object.
 */
public class HighwayServer {

    private static final String TAG = "DRALATEC HighwayServer";

    /** The fields of the default Highway JSON; whatever else a state send holds is state. */
    private static final Set<String> DEFAULT_FIELDS = new HashSet<String>(Arrays.asList("gameKey", "envKey",
            "clientTimeZone", "clientTime", "hwVersion", "uid", "deviceId", "platform", "deviceFamily", "countryCode"));

    /** Seconds the client is told to wait between keep-alive touches. */
    private static final int ALIVE_TIMEOUT = 60;

    private static final String DLC_DIR = "dralatec/dlc/";

    /** A package file: its bytes and when it was last changed. */
    private static class PackageFile {
        byte[] data;
        long lastUpdate;
    }

    private HttpServer server = null;
    private String url = null;
    private long lastStamp = 0;
    private int lastGiftId = 0;

    private final Map<String, Integer> statuses = new HashMap<String, Integer>();
    private final Map<String, List<JSONObject>> requests = new HashMap<String, List<JSONObject>>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final List<JSONObject> liveEvents = new ArrayList<JSONObject>();
    private List<String> neededMeta = new ArrayList<String>();
    private List<String> neededState = new ArrayList<String>();
    // component -> {"lastUpdate": t, "model": {...}}
    private final Map<String, JSONObject> models = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> states = new HashMap<String, JSONObject>();
    // uid -> deviceId of the /hotlanes/state/send that last wrote the uid's state
    private final Map<String, String> lastWriters = new HashMap<String, String>();
    private final Map<String, Map<String, PackageFile>> packages = new HashMap<String, Map<String, PackageFile>>();
    private final Map<String, Long> packageUpdates = new HashMap<String, Long>();
    private final List<JSONObject> gifts = new ArrayList<JSONObject>();
    // providerId -> profileId -> friend state
    private final Map<Integer, Map<String, JSONObject>> friendStates = new HashMap<Integer, Map<String, JSONObject>>();

    /**
     * Binds 127.0.0.1 on a free port and starts serving.
     *
     * @return the base URL, "http://127.0.0.1:port"
     */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        DralatecUtils.LogDebug(TAG, "Serving at " + url);
        return url;
    }

    /** Not synchronized: stopping waits for the request being served, which needs the lock. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized String getUrl() {
        return url;
    }

    /** Makes a path answer the given status (with no body) until cleared; 200 clears it. */
    public synchronized void setStatus(String path, int status) {
        if (status == 200) {
            statuses.remove(path);
        } else {
            statuses.put(path, status);
        }
    }

    public synchronized void clearStatus(String path) {
        statuses.remove(path);
    }

    /** The "needed" list answered on /meta. */
    public synchronized void setNeededMeta(String... needed) {
        neededMeta = new ArrayList<String>(Arrays.asList(needed));
    }

    /** The "needed" list answered on /hotlanes/state/connect (e.g. "sync.balances"). */
    public synchronized void setNeededState(String... needed) {
        neededState = new ArrayList<String>(Arrays.asList(needed));
    }

    /** A component's model, sent on /hotlanes/meta to clients whose lastUpdate is older. */
    public synchronized void putModel(String component, long lastUpdate, JSONObject model) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("lastUpdate", lastUpdate);
            entry.put("model", copy(model));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        models.put(component, entry);
    }

    /** Replaces the uid's state; a later connect is no longer "last" for any device. */
    public synchronized void putState(String uid, JSONObject state) {
        states.put(uid, copy(state));
        lastWriters.remove(uid);
    }

    /** A copy of the uid's state, or null when the server has none. */
    public synchronized JSONObject getState(String uid) {
        JSONObject state = states.get(uid);
        return state == null ? null : copy(state);
    }

    /** Puts or replaces a file of a package, stamping the file and the package. */
    public synchronized void putPackageFile(String packageId, String name, byte[] data) {
        Map<String, PackageFile> files = packages.get(packageId);
        if (files == null) {
            files = new LinkedHashMap<String, PackageFile>();
            packages.put(packageId, files);
        }
        PackageFile file = new PackageFile();
        file.data = data.clone();
        file.lastUpdate = nextStamp();
        files.put(name, file);
        packageUpdates.put(packageId, file.lastUpdate);
    }

    /** Removes a file of a package, stamping the package. */
    public synchronized void removePackageFile(String packageId, String name) {
        Map<String, PackageFile> files = packages.get(packageId);
        if (files != null && files.remove(name) != null) {
            packageUpdates.put(packageId, nextStamp());
        }
    }

    /** Removes a whole package; /dlc/files then answers 404 for it. */
    public synchronized void removePackage(String packageId) {
        packages.remove(packageId);
        packageUpdates.remove(packageId);
    }

    /** Adds a pending gift (giftId, fromUid, toProvider, toProfileId, payload); a missing giftId is given one. */
    public synchronized void addGift(JSONObject gift) {
        JSONObject stored = copy(gift);
        try {
            if (!stored.has("giftId")) {
                stored.put("giftId", String.valueOf(++lastGiftId));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        gifts.add(stored);
    }

    /** The gifts the server holds (sent and not yet deleted). */
    public synchronized List<JSONObject> getGifts() {
        return new ArrayList<JSONObject>(gifts);
    }

    /** A friend's state ({"profileId", "records", "lastCompletedWorlds"}) on a provider. */
    public synchronized void putFriendState(int providerId, JSONObject state) {
        Map<String, JSONObject> friends = friendStates.get(providerId);
        if (friends == null) {
            friends = new HashMap<String, JSONObject>();
            friendStates.put(providerId, friends);
        }
        friends.put(state.optString("profileId"), copy(state));
    }

    /** The postData of every event received on /events. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(events);
    }

    /** Every event received on /hotlanes/state/live, as {name, extra, uid}. */
    public synchronized List<JSONObject> getLiveEvents() {
        return new ArrayList<JSONObject>(liveEvents);
    }

    /** Every JSON body received on a path, in order. */
    public synchronized List<JSONObject> getRequests(String path) {
        List<JSONObject> received = requests.get(path);
        return received == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(received);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 404;
        byte[] out = new byte[0];
        try {
            byte[] in = readAll(exchange.getRequestBody());
            synchronized (this) {
                boolean post = "POST".equals(exchange.getRequestMethod());
                JSONObject request = null;
                if (post) {
                    request = new JSONObject(new String(in, "UTF-8"));
                    List<JSONObject> received = requests.get(path);
                    if (received == null) {
                        received = new ArrayList<JSONObject>();
                        requests.put(path, received);
                    }
                    received.add(request);
                }

                if (statuses.containsKey(path)) {
                    status = statuses.get(path);
                } else if (post) {
                    JSONObject answer = answer(path, request);
                    if (answer != null) {
                        status = 200;
                        out = answer.toString().getBytes("UTF-8");
                    }
                } else if (path.startsWith("files/")) {
                    byte[] data = fileData(path.substring("files/".length()));
                    if (data != null) {
                        status = 200;
                        out = data;
                    }
                }
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Bad request on " + path + ": " + e.getMessage());
            status = 400;
        }

        DralatecUtils.LogDebug(TAG, exchange.getRequestMethod() + " /" + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type",
                path.startsWith("files/") ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        }
        exchange.close();
    }

    /** The answer to a POST on a path, or null for 404. */
    private JSONObject answer(String path, JSONObject request) throws JSONException {
        String uid = request.optString("uid");
        JSONObject answer = new JSONObject();

        if (path.equals("meta")) {
            answer.put("needed", new JSONArray(neededMeta));
        } else if (path.equals("events")) {
            events.add(request);
        } else if (path.equals("hotlanes/meta")) {
            JSONObject metadata = new JSONObject();
            for (Map.Entry<String, JSONObject> model : models.entrySet()) {
                String key = model.getKey() + "LastUpdate";
                if (request.has(key) && model.getValue().getLong("lastUpdate") > request.getLong(key)) {
                    metadata.put(model.getKey(), model.getValue());
                }
            }
            answer.put("metadata", metadata);
        } else if (path.equals("hotlanes/state/connect")) {
            JSONObject state = states.get(uid);
            String writer = lastWriters.get(uid);
            answer.put("state", state == null ? new JSONObject() : state);
            answer.put("needed", new JSONArray(neededState));
            answer.put("aliveTimeout", ALIVE_TIMEOUT);
            answer.put("last", state != null && writer != null && writer.equals(request.optString("deviceId")));
        } else if (path.equals("hotlanes/state/send")) {
            JSONObject state = states.get(uid);
            if (state == null) {
                state = new JSONObject();
                states.put(uid, state);
            }
            Iterator<String> keys = request.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!DEFAULT_FIELDS.contains(key) && !key.equals("extra")) {
                    state.put(key, request.get(key));
                }
            }
            lastWriters.put(uid, request.optString("deviceId"));
        } else if (path.equals("hotlanes/state/live")) {
            JSONObject event = new JSONObject();
            event.put("name", request.opt("name"));
            event.put("extra", request.opt("extra"));
            event.put("uid", request.opt("uid"));
            liveEvents.add(event);
        } else if (path.equals("hotlanes/state/reset")) {
            states.remove(uid);
            lastWriters.remove(uid);
        } else if (path.equals("hotlanes/state/touch") || path.equals("hotlanes/state/stop")) {
            // kept in the requests only
        } else if (path.equals("dlc/files")) {
            return packageChanges(request.getJSONObject("package"));
        } else if (path.equals("gifts/new")) {
            JSONObject gift = new JSONObject();
            gift.put("giftId", String.valueOf(++lastGiftId));
            gift.put("fromUid", uid);
            gift.put("toProvider", request.getInt("toProvider"));
            gift.put("toProfileId", request.getString("toProfileId"));
            gift.put("payload", request.getJSONObject("payload"));
            gifts.add(gift);
            answer.put("giftId", gift.getString("giftId"));
        } else if (path.equals("gifts/fetch")) {
            JSONArray providers = request.getJSONArray("providers");
            JSONArray pending = new JSONArray();
            for (JSONObject gift : gifts) {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (provider.getInt("toProvider") == gift.getInt("toProvider")
                            && provider.getString("toProfileId").equals(gift.getString("toProfileId"))) {
                        pending.put(gift);
                        break;
                    }
                }
            }
            answer.put("pendingGifts", pending);
        } else if (path.equals("gifts/delete")) {
            String giftId = request.getString("giftId");
            for (Iterator<JSONObject> it = gifts.iterator(); it.hasNext(); ) {
                if (giftId.equals(it.next().optString("giftId"))) {
                    it.remove();
                }
            }
        } else if (path.equals("query/friendsState")) {
            int providerId = request.getInt("providerId");
            JSONArray friendsIds = request.getJSONArray("friendsIds");
            Map<String, JSONObject> friends = friendStates.get(providerId);
            JSONArray found = new JSONArray();
            for (int i = 0; friends != null && i < friendsIds.length(); i++) {
                JSONObject friend = friends.get(friendsIds.getString(i));
                if (friend != null) {
                    found.put(friend);
                }
            }
            answer.put("providerId", providerId);
            answer.put("friendsStates", found);
        } else {
            return null;
        }
        return answer;
    }

    /**
     * What a client must download and delete to match a package: the files changed after the
     * client's lastUpdate or missing on the client, and the client's files the package no longer has.
     * Null (404) when the server has no such package.
     */
    private JSONObject packageChanges(JSONObject packageInfo) throws JSONException {
        String id = packageInfo.getString("id");
        Map<String, PackageFile> files = packages.get(id);
        if (files == null) {
            return null;
        }
        long clientUpdate = packageInfo.optLong("lastUpdate", -1);
        String dir = DLC_DIR + id + "/";
        Set<String> clientFiles = new HashSet<String>();
        JSONArray listed = packageInfo.optJSONArray("files");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            clientFiles.add(listed.getString(i));
        }

        JSONArray download = new JSONArray();
        for (Map.Entry<String, PackageFile> file : files.entrySet()) {
            String localUrl = dir + file.getKey();
            if (file.getValue().lastUpdate > clientUpdate || !clientFiles.contains(localUrl)) {
                JSONObject entry = new JSONObject();
                entry.put("downloadUrl", url + "/files/" + id + "/" + file.getKey());
                entry.put("localUrl", localUrl);
                download.put(entry);
            }
        }
        JSONArray delete = new JSONArray();
        for (String clientFile : clientFiles) {
            if (!clientFile.startsWith(dir) || !files.containsKey(clientFile.substring(dir.length()))) {
                delete.put(clientFile);
            }
        }

        JSONObject answer = new JSONObject();
        answer.put("lastUpdate", packageUpdates.get(id));
        answer.put("download", download);
        answer.put("delete", delete);
        return answer;
    }

    /** The bytes of "packageId/name", or null when the server has no such file. */
    private byte[] fileData(String idAndName) {
        int slash = idAndName.indexOf('/');
        if (slash < 0) {
            return null;
        }
        Map<String, PackageFile> files = packages.get(idAndName.substring(0, slash));
        PackageFile file = files == null ? null : files.get(idAndName.substring(slash + 1));
        return file == null ? null : file.data;
    }

    /** A strictly increasing time stamp in millis. */
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            bytes.write(buf, 0, len);
        }
        in.close();
        return bytes.toByteArray();
    }
}
