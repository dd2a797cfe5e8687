// Stand-in for the core module's utilities, which are not part of this source.
package com.dralatec;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dralatec.data.KeyValueStorage;

import java.util.UUID;

public class DralatecUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The device's ANDROID_ID; where the device has none, a random id kept in storage.
     */
    public static synchronized String deviceId() {
        String id = Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = KeyValueStorage.getValue("dralatec.device.id");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                KeyValueStorage.setValue("dralatec.device.id", id);
            }
        }
        return id;
    }
}
