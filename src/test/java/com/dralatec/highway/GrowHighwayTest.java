package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.dralatec.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowHighwayTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void initializeGivesADeviceUidAndTheDefaultPostData() throws Exception {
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
}
