// Stand-in for the core module's application class, which is not part of this source.
package com.dralatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.events.AppToBackgroundEvent;

/**
 * The game's application: holds its context, and posts {@link AppToBackgroundEvent} when the
 * last of its activities stops.
 */
public class DralatecApp extends Application {

    private static Context sContext;
    private int mStartedActivities = 0;

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            public void onActivityStopped(Activity activity) {
                if (--mStartedActivities == 0) {
                    BusProvider.getInstance().post(new AppToBackgroundEvent());
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }
}
