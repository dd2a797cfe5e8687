/*
 * Tests the highway client: the device uid and default post data it gives on start, the caching of
 * events while the network is down or the server refuses or does not answer, and the uid switch on
 * login and logout. Cached events are counted in the key-value storage under the highway events
 * prefix. Network changes are simulated by setting the active network on Robolectric's
 * connectivity shadow, broadcasting the change and running the main looper.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.DralatecApp;
import com.dralatec.Host;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;


import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GrowHighwayTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void initializeGivesADeviceUidAndTheDefaultPostData() throws Exception {
        // No login before start, so the uid must be the device id.
        host.startHighway();

        String uid = GrowHighway.getInstance().getDralatecUID();
        assertNotNull(uid);
        assertEquals(HighwayUidType.DEVICE_ONLY, GrowHighway.getInstance().getUIDType());
        assertFalse(GrowHighway.getInstance().isSocialConnect());
        assertEquals(HighwayUtils.getDeviceId(), uid);

        JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
        assertEquals(uid, postData.getString("uid"));
        assertEquals("gameKey", postData.getString("gameKey"));
        assertEquals("envKey", postData.getString("envKey"));
        assertEquals("android", postData.getString("deviceFamily"));
        assertEquals(3, postData.getInt("hwVersion"));
    }

    @Test
    public void eventSentWhileTheNetworkIsDownArrivesOnceItIsUp() throws Exception {
        // Sent before the highway starts; it still reaches the server once started, carrying the
        // uid and keys given at start.
        GrowHighway.getInstance().sendEvent("before_init", new JSONObject());
        host.startHighway();
        Host.flushEvents();
        setNetwork(false);
        // Losing the network posts exactly one disconnected event.
        assertEquals(1, host.posted(HighwayNetworkDisconnectedEvent.class).size());

        GrowHighway.getInstance().sendEvent("game_event", new JSONObject().put("level", 3));
        Host.flushEvents();
        // The event sent while offline is the only cache entry; the one from before start was
        // already delivered.
        assertEquals(1, cachedEvents());
        assertTrue(host.server.getEvents().toString().contains("before_init"));
        assertFalse(host.server.getEvents().toString().contains("game_event"));

        setNetwork(true);
        // Reconnecting empties the cache, and the offline event arrives second, after before_init.
        Host.await(() -> cachedEvents() == 0);
        JSONObject event = host.server.getEvents().get(1);
        assertEquals("game_event", event.getString("name"));
        // The JSON passed to sendEvent arrives under "extra".
        assertEquals(3, event.getJSONObject("extra").getInt("level"));
        assertEquals(GrowHighway.getInstance().getDralatecUID(), event.getString("uid"));
        JSONObject beforeInit = host.server.getEvents().get(0);
        assertEquals(GrowHighway.getInstance().getDralatecUID(), beforeInit.getString("uid"));
        assertEquals("gameKey", beforeInit.getString("gameKey"));
    }

    @Test
    public void loginAndLogoutSwitchTheUid() throws Exception {
        // Logged in before start, so the first uid is social while isSocialConnect stays false;
        // only the login after start turns it true.
        DralatecProfile.getInstance().login(IProvider.Provider.GOOGLE, "me");
        host.startHighway();
        assertEquals(HighwayUidType.SOCIAL, GrowHighway.getInstance().getUIDType());
        assertFalse(GrowHighway.getInstance().isSocialConnect());
        String socialUid = GrowHighway.getInstance().getDralatecUID();

        DralatecProfile.getInstance().logout(IProvider.Provider.GOOGLE);
        assertEquals(HighwayUidType.DEVICE_ONLY, GrowHighway.getInstance().getUIDType());
        assertEquals(HighwayUtils.getDeviceId(), GrowHighway.getInstance().getDralatecUID());

        DralatecProfile.getInstance().login(IProvider.Provider.GOOGLE, "me");
        // Logging in again with the same provider and profile gives back the same social uid.
        assertEquals(socialUid, GrowHighway.getInstance().getDralatecUID());
        assertTrue(GrowHighway.getInstance().isSocialConnect());
        // Two changes: the logout and the second login; the uid given at start counts as neither.
        assertEquals(2, host.posted(HighwayUidChangedEvent.class).size());
    }

    @Test
    public void eventsStayCachedWhenTheServerRefusesOrIsMissing() throws Exception {
        // A 403 on events still makes the request but keeps the event cached.
        host.server.setStatus("events", 403);
        host.startHighway();
        GrowHighway.getInstance().sendEvent("refused", new JSONObject());
        Host.flushEvents();
        assertFalse(host.server.getRequests("events").isEmpty());
        assertEquals(1, cachedEvents());

        // With the server stopped the request gets no answer, so the cache grows to 2.
        host.server.stop();
        GrowHighway.getInstance().sendEvent("unanswered", new JSONObject());
        Host.flushEvents();
        assertEquals(2, cachedEvents());
    }

    private void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is set.
        Shadows.shadowOf(manager).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DralatecApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast to receivers before the caller asserts.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int cachedEvents() {
        // Counts every cache entry by a wildcard key query rather than by any single key.
        return KeyValueStorage.getCountForNonEncryptedQuery("dralatec.highway.events.*");
    }
}
