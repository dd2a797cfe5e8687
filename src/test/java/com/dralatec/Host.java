package com.dralatec;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.server.HighwayServer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

/**
 * Test host, a JUnit rule: a fresh library and Highway server stand-in per test, and waits for
 * background work.
 */
public class Host extends ExternalResource {

    /** Every event posted on the application and Highway buses during the test. */
    public final List<Object> posted = new CopyOnWriteArrayList<Object>();
    public final HighwayServer server = new HighwayServer();

    @Override
    protected void before() throws Exception {
        // Each entry is a path under com.dralatec whose last dot separates the class from the
        // static field. For example, "sync.GrowSync.sInstance" nulls GrowSync.sInstance, so every
        // test starts with fresh instances.
        for (String singleton : new String[] {"highway.GrowHighway.sInstance", "highway.HighwayConfig.sInstance",
                "highway.HighwayUtils.sDeviceId", "sync.GrowSync.sInstance", "sync.ModelSyncer.sInstance",
                "sync.StateSyncer.instance", "gifting.GrowGifting.instance", "dlc.GrowDLC.instance",
                "leaderboards.GrowLeaderboards.instance"}) {
            int dot = singleton.lastIndexOf('.');
            field("com.dralatec." + singleton.substring(0, dot), singleton.substring(dot + 1)).set(null, null);
        }
        // The buses themselves are not reset, so handlers from earlier tests are dropped from
        // their subscriber lists.
        for (Bus bus : new Bus[] {BusProvider.getInstance(), HighwayBusProvider.getInstance()}) {
            ((List<?>) field(Bus.class.getName(), "mSubscribers").get(bus)).clear();
        }
        // Registered after the clearing above, which would otherwise remove this listener.
        BusProvider.getInstance().register(this);
        HighwayBusProvider.getInstance().register(this);
        server.start();
    }

    @Override
    protected void after() {
        try {
            // Robolectric drops the app's pending storage writes after each test: the test's
            // requests end first, so that none waits for good on a write of its own.
            awaitRequests();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // In finally, so the server stops even when the wait times out.
            server.stop();
        }
    }

    /** Starts Highway against the server stand-in, as the game does. */
    public void startHighway() {
        GrowHighway.getInstance().initialize("gameKey", "envKey", server.getUrl(), server.getUrl());
    }

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    /** @return the events of the given type posted so far */
    @SuppressWarnings("unchecked")
    public <T> List<T> posted(Class<T> type) {
        List<T> result = new CopyOnWriteArrayList<T>();
        for (Object event : posted) {
            if (type.isInstance(event)) {
                result.add((T) event);
            }
        }
        return result;
    }

    /** Waits, up to ten seconds, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds from now. Once this has passed, the assertion below fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is queued on the main looper, so work handed to the main thread advances
            // while the loop waits.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the requests on the AsyncTask pool have ended. */
    public static void awaitRequests() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> pool.getActiveCount() == 0);
    }

    /** Waits until GrowHighway's sender has done all the sends asked of it so far. */
    public static void flushEvents() throws Exception {
        ((ExecutorService) field(GrowHighway.class.getName(), "mSender").get(GrowHighway.getInstance())).submit(() -> null).get();
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        // The fields read through this helper are private.
        field.setAccessible(true);
        return field;
    }
}
