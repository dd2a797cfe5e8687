package com.dralatec.dlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.DralatecApp;
import com.dralatec.Host;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowDLCTest {

    @Rule
    public final Host host = new Host();
    private GrowDLC dlc;

    /**
     * Highway is started first, as the game does. Host resets the singletons before each test, so
     * this runs on fresh instances.
     */
    private void start() {
        host.startHighway();
        dlc = GrowDLC.getInstance();
        dlc.initialize();
    }

    /**
     * The finished events are counted before the start, so the wait ends on this sync's event and
     * not an earlier one. For example, with one finished event already recorded, it waits for a
     * second.
     */
    private void sync(String packageId) throws Exception {
        final int finished = host.posted(DLCPackageSyncFinishedEvent.class).size();
        assertTrue(dlc.startSync(packageId));
        Host.await(() -> host.posted(DLCPackageSyncFinishedEvent.class).size() > finished);
    }

    private byte[] read(String packageId, String name) throws Exception {
        return Files.readAllBytes(new File(dlc.getPathToFile(packageId, name)).toPath());
    }

    /**
     * Reads the stored last-update value for the package; the first test parses it as a
     * millisecond time.
     */
    private String lastUpdate(String packageId) {
        return KeyValueStorage.getValue(DLCLastUpdateKeys.lastUpdateKey(packageId));
    }

    @Test
    public void startSyncDownloadsThePackage() throws Exception {
        // Taken before the sync so the stored time can be checked to fall between this moment and
        // the check itself.
        long before = System.currentTimeMillis();
        host.server.putPackageFile("pack1", "a.txt", "alpha".getBytes("UTF-8"));
        host.server.putPackageFile("pack1", "b.txt", "beta".getBytes("UTF-8"));
        start();

        sync("pack1");

        assertEquals("pack1", host.posted(DLCPackageSyncFinishedEvent.class).get(0).PackageId);
        // Sorted so the comparison does not rest on the listing's order.
        List<String> files = dlc.getListOfFiles("pack1");
        Collections.sort(files);
        assertEquals(Arrays.asList(dlc.getPathToFile("pack1", "a.txt"), dlc.getPathToFile("pack1", "b.txt")), files);
        assertArrayEquals("alpha".getBytes("UTF-8"), read("pack1", "a.txt"));
        assertArrayEquals("beta".getBytes("UTF-8"), read("pack1", "b.txt"));
        long stored = Long.parseLong(lastUpdate("pack1"));
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
    }

    @Test
    public void statusCheckReportsChangedAndDeletedPackages() throws Exception {
        host.server.putPackageFile("pack1", "a.txt", "alpha".getBytes("UTF-8"));
        host.server.putPackageFile("pack1", "b.txt", "beta".getBytes("UTF-8"));
        host.server.putPackageFile("pack2", "c.txt", "gamma".getBytes("UTF-8"));
        start();
        sync("pack1");
        sync("pack2");

        // These changes come after both packages are synced: a.txt in pack1 gets new content,
        // b.txt is dropped, and pack2 is removed.
        host.server.putPackageFile("pack1", "a.txt", "alpha2".getBytes("UTF-8"));
        host.server.removePackageFile("pack1", "b.txt");
        host.server.removePackage("pack2");
        // Counted first so the wait and the get below pick the status event that this check posts.
        final int statuses = host.posted(DLCPackagesStatusUpdateEvent.class).size();
        dlc.checkSyncedPackagesStatus();
        Host.await(() -> host.posted(DLCPackagesStatusUpdateEvent.class).size() > statuses);

        DLCPackagesStatusUpdateEvent status = host.posted(DLCPackagesStatusUpdateEvent.class).get(statuses);
        assertTrue(status.HasChanges);
        assertEquals(Arrays.asList("pack1"), status.PackagesToSync);
        assertEquals(Arrays.asList("pack2"), status.PackagesDeleted);
        // An empty file name gives the package's own path, which must be gone after the check
        // alone, with no further sync.
        assertFalse(new File(dlc.getPathToFile("pack2", "")).exists());

        sync("pack1");

        assertArrayEquals("alpha2".getBytes("UTF-8"), read("pack1", "a.txt"));
        assertFalse(new File(dlc.getPathToFile("pack1", "b.txt")).exists());
        assertEquals(Arrays.asList(dlc.getPathToFile("pack1", "a.txt")), dlc.getListOfFiles("pack1"));
    }

    /** A copy that keeps an existing file leaves no handle open on the source. */
    @Test
    public void copyKeepingAnExistingFileClosesTheSource() throws Exception {
        // Both files are created in the app's files folder under the names given to copy. With
        // false as the last argument, the existing kept.txt must keep its content.
        File dir = DralatecApp.getAppContext().getFilesDir();
        File source = new File(dir, "source.txt");
        Files.write(source.toPath(), "new".getBytes("UTF-8"));
        Files.write(new File(dir, "kept.txt").toPath(), "kept".getBytes("UTF-8"));

        DLCFiles.copy("source.txt", "kept.txt", false);

        assertArrayEquals("kept".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "kept.txt").toPath()));
        // Each entry under /proc/self/fd is a link to the file an open descriptor refers to, and
        // none may resolve to the source. This check needs a Linux /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(source.getCanonicalPath(), Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closedMeanwhile) {
                // another thread's handle, closed since the listing
            }
        }
    }

    @Test
    public void refusalsFailedDownloadAndForbiddenServer() throws Exception {
        host.server.putPackageFile("pack1", "a.txt", "alpha".getBytes("UTF-8"));
        start();

        // empty id, and a second sync while one runs
        assertFalse(dlc.startSync(""));
        assertTrue(dlc.startSync("pack1"));
        assertFalse(dlc.startSync("pack1"));
        // The wait needs the count to be exactly one, so it also shows that the refused second
        // start added no sync.
        Host.await(() -> host.posted(DLCPackageSyncFinishedEvent.class).size() == 1);
        String synced = lastUpdate("pack1");

        // a download that fails keeps the last update and the files
        host.server.putPackageFile("pack1", "a.txt", "alpha2".getBytes("UTF-8"));
        host.server.setStatus("files/pack1/a.txt", 500);
        assertTrue(dlc.startSync("pack1"));
        Host.await(() -> host.posted(DLCPackageSyncFailedEvent.class).size() == 1);
        DLCPackageSyncFailedEvent failed = host.posted(DLCPackageSyncFailedEvent.class).get(0);
        assertEquals("pack1", failed.PackageId);
        assertEquals(DLCSyncErrorCodes.DOWNLOAD_ERROR, failed.ErrorCode);
        assertEquals(synced, lastUpdate("pack1"));
        assertArrayEquals("alpha".getBytes("UTF-8"), read("pack1", "a.txt"));

        // a 403 shuts DLC down
        host.server.clearStatus("files/pack1/a.txt");
        host.server.setStatus("dlc/files", 403);
        assertTrue(dlc.startSync("pack1"));
        Host.await(() -> host.posted(DLCPackageSyncFailedEvent.class).size() == 2);
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, host.posted(DLCPackageSyncFailedEvent.class).get(1).ErrorCode);
        // Waits for the pool's requests to end, so that the shutdown has happened before the next
        // startSync must be refused.
        Host.awaitRequests();
        assertFalse(dlc.startSync("pack1"));
    }
}
