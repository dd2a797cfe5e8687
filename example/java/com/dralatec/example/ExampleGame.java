package com.dralatec.example;

import android.os.Looper;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.GrowDLC;
import com.dralatec.gifting.GrowGifting;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.server.HighwayServer;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.sync.GrowSync;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A game's part, run under Robolectric: it starts the library against the Highway server
 * stand-in, in the README's order, changes a balance, and prints what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        HighwayServer server = new HighwayServer();
        server.start();
        // The currency id seeded here is the one given to giveVirtualItem below, and it is stored
        // before the store module initializes.
        KeyValueStorage.setValue("meta.storeinfo", "{\"currencies\":[{\"itemId\":\"coins\"}],\"goods\":[]}");

        GrowSync.getInstance().initialize(true, true);
        GrowGifting.getInstance().initialize();
        GrowHighway.getInstance().initialize("exampleGameKey", "exampleEnvKey", server.getUrl(), server.getUrl());
        GrowDLC.getInstance().initialize();
        DralatecStore.getInstance().initialize();
        DralatecProfile.getInstance().initialize();
        LevelUp.initialize();

        StoreInventory.giveVirtualItem("coins", 10);

        // waits until Highway's event cache is empty: the server has every event
        long end = System.currentTimeMillis() + 10000;
        // The key pattern matches the prefix of GrowHighway's events cache, whose entries are
        // removed only after a 200 answer. Idling the main looper runs work posted there, and the
        // sleep gives the sender thread time. When the deadline passes the loop just ends, and
        // whatever arrived is printed without any failure.
        while (KeyValueStorage.getCountForNonEncryptedQuery("dralatec.highway.events.*") > 0 && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Highway uid: " + GrowHighway.getInstance().getDralatecUID()
                + " (" + GrowHighway.getInstance().getUIDType() + ")");
        System.out.println("Events the server got:");
        for (JSONObject event : server.getEvents()) {
            System.out.println("  " + event.getString("name") + " " + event.getJSONObject("extra"));
        }
        server.stop();
    }
}
