// Stand-in for the Play services advertising id client (an ad service): there is no advertising id here.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Always throws, unlike Play services, which returns the device's id info.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("No advertising service on this device");
    }

    public static final class Info {
        private final String mId;

        public Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
