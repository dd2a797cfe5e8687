/*
 * Keeps downloadable content packages in step with a server, either by checking whether synced
 * packages have pending changes or by syncing one package's files. After initialize succeeds, the
 * list of synced packages is checked: one AsyncChangesChecker thread per package joins a
 * CyclicBarrier whose action, AfterPackagesChecked, posts a status event or disables the feature.
 * startSync clears a temporary sync folder and posts a files request, and FilesRequestHandler then
 * deletes files directly or starts one AsyncFilesDownloader thread per file. Those threads join a
 * barrier whose action, AfterDownloads, applies deletions, stores the last update time and copies
 * the temporary folder into the live one. The syncInProgress flag allows one sync at a time,
 * currentPackageId tells the handler which package is syncing, and the synced package list and
 * per-package update times are stored in KeyValueStorage.
 */
package com.dralatec.dlc;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.BaseDLCPackageSyncEvent;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.GrowDLCInitializedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.net.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowDLC {
    // volatile: request and barrier threads clear it without the lock that startSync holds
    private volatile boolean syncInProgress = false;

    /**
     * Set only by initialize and never cleared, so a second initialize call returns early.
     */
    private boolean initialized = false;
    /**
     * Set only by shutDown, after the server answers 403. Nothing clears it, so every public
     * operation returns early from then on.
     */
    private boolean disabled = false;
    /**
     * Written by startSync before the request is posted. The handler, AfterDownloads and the sync
     * events read it, which relies on only one sync running at a time.
     */
    private String currentPackageId = null;

    private static final String TAG = "DRALATEC GrowDLC";

    private static GrowDLC instance = null;
    /**
     * Lazily creates the single shared instance, so every caller sees the same flags and the same
     * current package.
     */
    public static GrowDLC getInstance() {
        if (instance == null) {
            instance = new GrowDLC();
        }

        return instance;
    }

    /**
     * A disabled instance is never marked initialized, and the check of stored packages only runs
     * after a first successful call.
     */
    public synchronized void initialize() {
        if (initialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec DLC can't be initialized twice !");
            return;
        }

        if (isDisabled()) {
            return;
        }

        // Must be set before checkSyncedPackagesStatus, because that method returns early unless
        // isInitialized is true.
        initialized = true;

        BusProvider.getInstance().post(new GrowDLCInitializedEvent());
        GrowHighway.getInstance().sendEvent("dlc_init", new JSONObject());

        checkSyncedPackagesStatus();
    }

    public synchronized void checkPackageStatus(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return;
        }

        if (!isInitialized() || isDisabled()) {
            return;
        }

        // A one-element array gives a one-party barrier, so the result is handled as soon as this
        // single checker thread finishes.
        checkPackages(new String[] { packageId });
    }

    public synchronized void checkSyncedPackagesStatus() {
        if (!isInitialized() || isDisabled()) {
            return;
        }

        String[] syncedPackages = getSyncedPackages();
        // When nothing is stored, a status of no pending changes is still posted so listeners
        // always get an answer. The save inside postPackagesStatus then writes back the same empty
        // list.
        if (syncedPackages == null) {
            postPackagesStatus(false, null, null);
            return;
        }

        DralatecUtils.LogDebug(TAG, "Starting update check for packages: " +
                TextUtils.join(", ", syncedPackages));

        checkPackages(syncedPackages);
    }

    /**
     * Returns true only when the request has been sent, and the outcome arrives later as started,
     * finished or failed events. The lock on this method makes the check and set of syncInProgress
     * atomic between callers.
     */
    public synchronized boolean startSync(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError(TAG, "Unable to start operation, provided package ID is empty");
            return false;
        }

        if (!isInitialized() || isDisabled()) {
            return false;
        }

        if (this.syncInProgress) {
            DralatecUtils.LogDebug(TAG, "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        // Set before any work that can fail, and reset on each early exit, so the flag is not left
        // true with no sync running.
        this.syncInProgress = true;
        this.currentPackageId = packageId;

        // Each sync starts from a cleared temporary folder. If it can't be cleared, the sync is
        // refused before any event is posted.
        if (!DLCFiles.deleteRecursive("dralatec_sync")) {
            this.syncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug(TAG, "Starting DLC Sync ...");
        postSyncStarted();

        // The request body is filled through addCustomJSONData, and from here on the handler must
        // clear syncInProgress on every success and failure path.
        HighwayUtils.postCustomServicesRequest("dlc/files", new FilesRequestHandler());

        return true;
    }

    public String getPathToFile(String packageId, String fileName) {
        // Resolves the name against the package's live directory, "dralatec/dlc/<packageId>".
        return DLCFiles.resolvePath(getPackageDirectory(packageId), fileName);
    }

    public List<String> getListOfFiles(String packageId) {
        return DLCFiles.listAbsoluteFiles(getPackageDirectory(packageId));
    }

    // Checks every package on its own thread; the results are handled once all threads reach the barrier
    private void checkPackages(String[] packageIds) {
        // One collector is shared by all checker threads, and its add methods are synchronized
        // because those threads call them concurrently.
        AfterPackagesChecked packagesChecked = new AfterPackagesChecked();
        // The number of parties equals the number of packages, so the barrier action runs once, on
        // whichever checker thread arrives last.
        CyclicBarrier barrier = new CyclicBarrier(packageIds.length, packagesChecked);
        for (int i = 0; i < packageIds.length; i++) {
            String packageId = packageIds[i];
            DralatecUtils.LogDebug(TAG, "Starting checker thread for: " + packageId);
            new Thread(new AsyncChangesChecker(barrier, packageId, packagesChecked), "ChangesChecker " + i).start();
        }
    }

    /**
     * Posts one package's local file list and last update time to "dlc/files" and sorts the reply.
     * A 200 reply listing any download or delete marks the package updated, 404 marks it deleted,
     * and 403 cancels the whole check. Any other code, a null response or an exception records
     * nothing, so the package counts as unchanged.
     */
    private class AsyncChangesChecker implements Runnable {
        private CyclicBarrier barrier = null;
        private AfterPackagesChecked packagesChecked = null;
        private String packageId;

        public AsyncChangesChecker (CyclicBarrier barrier, String packageId, AfterPackagesChecked packagesChecked) {
            this.barrier = barrier;
            this.packagesChecked = packagesChecked;
            this.packageId = packageId;
        }

        public void run () {
            boolean hasUpdates = false;
            boolean deleted = false;
            boolean serviceTerminated = false;
            try {
                JSONObject info = HighwayUtils.generateDefaultHighwayJSON();
                // If no default request JSON can be built, no request is sent and the thread goes
                // straight to the barrier.
                if (info != null) {
                    addPackageInfo(packageId, info);
                    HttpResponse httpResponse =
                            NetUtils.post(info,
                                    HighwayConfig.getInstance().getFullServicesUrl("dlc/files"));

                    if (httpResponse != null) {
                        int responseCode = httpResponse.getStatusLine().getStatusCode();
                        if (responseCode == HttpStatus.SC_OK) {
                            String responseString = EntityUtils.toString(httpResponse.getEntity());
                            DralatecUtils.LogDebug("DRALATEC AsyncChangesChecker", "Got a success response from server with data: " + responseString);

                            JSONObject responseJSON = new JSONObject(responseString);
                            hasUpdates = hasPendingChanges(responseJSON);
                        } else if(responseCode == HttpStatus.SC_NOT_FOUND) {
                            deleted = true;
                        } else if(responseCode == HttpStatus.SC_FORBIDDEN) {
                            DralatecUtils.LogError("DRALATEC AsyncChangesChecker", "This application is not allowed use DLC, DLC will shutdown!");
                            serviceTerminated = true;
                        }
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());
            } finally {
                // The else-if chain records at most one outcome per package. For example, replies
                // of 200 with two downloads, 404 and 500 for packages a, b and c give updated [a],
                // deleted [b], and nothing for c.
                if(hasUpdates) {
                    packagesChecked.addUpdatedPackage(packageId);
                } else if(deleted) {
                    // The local copy of a package the server no longer knows is removed before it
                    // is reported as deleted.
                    DLCFiles.deleteRecursive(getPackageDirectory(packageId));
                    packagesChecked.addDeletedPackage(packageId);
                } else if(serviceTerminated) {
                    packagesChecked.cancel();
                }
                try {
                    // Awaiting in finally is needed even after an exception, because the barrier
                    // only trips when every party arrives and one missing thread would hold all
                    // the others.
                    barrier.await();
                } catch (InterruptedException e) {
                    DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());
                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());
                }
            }
        }
    }

    /**
     * Runs once as the barrier action, after every checker has recorded its result. The barrier
     * makes those synchronized writes visible to this run.
     */
    private class AfterPackagesChecked implements Runnable {
        private List<String> updated = new ArrayList<String>();
        private List<String> deleted = new ArrayList<String>();

        private boolean cancelled = false;

        public void run() {
            // Cancellation wins over results: if any package got 403, the feature is disabled and
            // no status event is posted, even when other packages had updates.
            if (cancelled) {
                shutDown();
            } else {
                // Only updated packages set the pending-changes flag. Deleted packages are
                // reported in their own list and removed from the stored synced list.
                postPackagesStatus(!updated.isEmpty(), updated, deleted);
            }
        }

        public synchronized void addUpdatedPackage(String packageId) {
            DralatecUtils.LogDebug("DRALATEC AfterPackagesChecked",
                    "Package " + packageId + " has updates");
            updated.add(packageId);
        }

        public synchronized void addDeletedPackage(String packageId) {
            DralatecUtils.LogDebug("DRALATEC AfterPackagesChecked",
                    "Package " + packageId + " was deleted");
            deleted.add(packageId);
        }

        public synchronized void cancel() {
            cancelled = true;
        }
    }

    /**
     * Receives the server's reply to the files request started by startSync.
     */
    private class FilesRequestHandler implements HighwayUtils.ICustomRequestHandler {
        @Override
        public void onSuccess(JSONObject response) {
            // True once download threads have started. From then on AfterDownloads owns the rest
            // of the sync, so this method must not clear the flag or finish.
            boolean asyncDownload = false;
            try {
                DralatecUtils.LogDebug(TAG, "(FilesRequestHandler) Got a success " +
                        "response from server with data: " + response.toString());

                if (response.has("download")) {
                    JSONArray downloadSection = response.getJSONArray("download");
                    try {
                        // Any exception while preparing downloads, such as a path outside the sync
                        // folder or a missing lastUpdate, ends the sync as a download error before
                        // any download thread starts.
                        asyncDownload = downloadFiles(response, downloadSection);
                    } catch (Exception ex) {
                        failSync(DLCSyncErrorCodes.DOWNLOAD_ERROR,
                                "So... assets sync had an error. Stopping here.");
                        return;
                    }
                }

                boolean success = true;
                // Reached when there is no download section or it is empty. Only deletions are
                // applied, and nothing is copied from the temporary folder.
                if(!asyncDownload) {
                    success = deleteFiles(response);
                    if (!success) {
                        failSync(DLCSyncErrorCodes.DELETE_ERROR,
                                "Failed to sync delete. Leaving last update time as is.");
                        return;
                    }
                    DralatecUtils.LogDebug(TAG, "Sync of delete completed (without waiting for downloads). Updating last update time");
                    // The stored update time only advances when the deletions succeeded and the
                    // reply carries lastUpdate.
                    if (response.has("lastUpdate")) {
                        long lastUpdate = response.getLong("lastUpdate");
                        KeyValueStorage.setValue(DLCLastUpdateKeys.lastUpdateKey(currentPackageId), "" + lastUpdate);
                    }
                }
            } catch (Exception ex) {
                failSync(DLCSyncErrorCodes.GENERAL_ERROR, "General failure when syncing package. " +
                        ex.toString());
                return;
            }

            // On the asynchronous path the flag stays set until AfterDownloads finishes.
            if (!asyncDownload) {
                syncInProgress = false;
                finishSync();
            }
        }

        /**
         * Returns true when download threads were started and false for an empty list, and throws
         * on any preparation error. Every target file is resolved and created first, so one bad
         * path stops the sync before any thread runs.
         */
        private boolean downloadFiles(JSONObject response, JSONArray downloadSection) throws JSONException, IOException {
            try {
                if (downloadSection.length() > 0) {
                    long lastUpdate = response.getLong("lastUpdate");

                    /* pre-creating the directories and the files */
                    Context context = DralatecApp.getAppContext();
                    File filesDir = context.getFilesDir();
                    for (int i = 0; i < downloadSection.length(); i++) {
                        String fileLocalPath = downloadSection.getJSONObject(i).
                                getString("localUrl");

                        // Change app folder to tmp folder for downloads
                        fileLocalPath = fileLocalPath.replaceFirst("dralatec",
                                "dralatec_sync");

                        File fileToDownload = resolveSyncFile(filesDir, fileLocalPath);
                        // Takes the parent directory of the canonical file. For example,
                        // ".../files/dralatec_sync/dlc/p/a.png" gives
                        // ".../files/dralatec_sync/dlc/p".
                        String path = fileToDownload.getAbsolutePath().
                                substring(0, fileToDownload.getAbsolutePath().lastIndexOf(File.separator));

                        //creates the directories; doesn't stop if they already exist
                        File dirs = new File(path);
                        // The result of mkdirs is ignored. If the directory is still missing,
                        // createNewFile throws and the sync fails as a download error.
                        dirs.mkdirs();

                        // Returns false for an existing file, which is fine because the downloader
                        // later opens it with FileOutputStream and overwrites it.
                        fileToDownload.createNewFile();
                    }

                    AfterDownloads afterDownloads = new AfterDownloads(lastUpdate, response);
                    // One party per file, so AfterDownloads runs once, on the last downloader
                    // thread to reach the barrier.
                    CyclicBarrier barrier = new CyclicBarrier(downloadSection.length(), afterDownloads);
                    for (int i = 0; i < downloadSection.length(); i++) {
                        new Thread(new AsyncFilesDownloader(barrier, downloadSection.getJSONObject(i), afterDownloads),
                                "Downloader " + i).start();
                    }
                    return true;
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + e.getMessage());
                // Rethrown so onSuccess reports DOWNLOAD_ERROR instead of carrying on to
                // deletions.
                throw e;
            }

            return false;
        }

        /**
         * Returns true when there is no delete section or every entry was deleted. It stops at the
         * first failure, so entries already deleted stay deleted. Each entry is passed to
         * DLCFiles.delete exactly as the server sent it.
         */
        private boolean deleteFiles(JSONObject response) {
            try {
                if (response.has("delete")) {
                    JSONArray deleteSection = null;
                    try {
                        deleteSection = response.getJSONArray("delete");
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " + e.getMessage());
                        return false;
                    }
                    if (deleteSection != null) {
                        for (int i = 0; i < deleteSection.length(); i++) {
                            try {
                                if (!DLCFiles.delete(deleteSection.getString(i))) {
                                    return false;
                                }
                            } catch (JSONException e) {
                                DralatecUtils.LogError(TAG, "There was an error while trying to delete one file. error: " + e.getMessage());
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Failed to delete files.");
                return false;
            }

            return true;
        }

        @Override
        public void onFail(String errorMessage, HttpResponse httpResponse) {
            // A non-200 reply fails the sync as a server error and is then checked for 403. A
            // missing reply, or one with status 200, fails it as a general error with the
            // handler's message.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                failSync(DLCSyncErrorCodes.SERVER_ERROR,
                        "Got a server error or status code different than 200 or no response: " + statusCode);

                // Runs after failSync, so the flag is already cleared when a 403 disables the
                // feature.
                handleHttpStatus(httpResponse);
            } else {
                failSync(DLCSyncErrorCodes.GENERAL_ERROR, errorMessage);
            }
        }

        @Override
        public void addCustomJSONData(JSONObject updateRequest) throws JSONException {
            // Uses the package id set by startSync before the request was posted.
            addPackageInfo(currentPackageId, updateRequest);
        }

        private void finishSync() {
            List<String> synced = new ArrayList<String>();
            synced.add(currentPackageId);
            // Adds the package to the stored synced list, where saveSyncedPackages skips
            // duplicates.
            saveSyncedPackages(synced, null);

            BaseDLCPackageSyncEvent event = new DLCPackageSyncFinishedEvent(currentPackageId);
            BusProvider.getInstance().post(event);
            sendSyncEvent(event, "dlc_sync_finished", null);
        }

        /**
         * Shared by all downloader threads. Any one failed download calls cancel, and then no
         * deletions, copy or update-time change happen for this sync.
         */
        private class AfterDownloads implements Runnable {
            private String TAG = "DRALATEC AfterDownloads";
            private JSONObject response;
            private long lastUpdate;
            /**
             * Written by downloader threads before they await and read in run after the barrier
             * trips, which orders the write before the read.
             */
            private boolean downloadsSucceeded = true;

            public AfterDownloads(long lastUpdate, JSONObject response) {
                this.lastUpdate = lastUpdate;
                this.response = response;
            }

            public void run() {
                try {
                    boolean success = false;
                    DLCSyncErrorCodes errorCode = DLCSyncErrorCodes.GENERAL_ERROR;
                    String errorMessage = null;
                    if (downloadsSucceeded) {
                        DralatecUtils.LogDebug(TAG, "Successfully downloaded assets. Syncing delete.");

                        success = deleteFiles(response);
                        if (success) {
                            DralatecUtils.LogDebug(TAG, "Sync of delete completed (after download). Updating last update time.");
                            // The update time is stored only after both downloads and deletions
                            // succeeded, so a failed sync is retried from the same point next
                            // time.
                            KeyValueStorage.setValue(DLCLastUpdateKeys.lastUpdateKey(currentPackageId), "" + lastUpdate);

                            DLCFiles.copy("dralatec_sync", "dralatec", true);
                        } else {
                            errorCode = DLCSyncErrorCodes.DELETE_ERROR;
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                        }
                    } else {
                        errorCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                    }

                    // Cleanup temp files directory
                    if (!DLCFiles.deleteRecursive("dralatec_sync")) {
                        DralatecUtils.LogDebug(TAG, "Unable to delete temp dlc sync folder");
                    }

                    // Cleared before the events are posted, so a listener that calls startSync in
                    // response is not refused as busy.
                    syncInProgress = false;
                    if (success) {
                        finishSync();
                    } else {
                        postSyncFailed(errorCode, errorMessage);
                    }
                } catch (Exception e) {
                    failSync(DLCSyncErrorCodes.GENERAL_ERROR, "Unable to finalize sync: " +
                            e.getLocalizedMessage());
                }
            }

            public void cancel() {
                downloadsSucceeded = false;
            }
        }

        /**
         * Downloads one file from "downloadUrl" into its "localUrl" path, remapped into the
         * temporary sync folder that downloadFiles prepared.
         */
        private class AsyncFilesDownloader implements Runnable {
            private CyclicBarrier barrier;
            private JSONObject fileInfo;
            private AfterDownloads afterDownloads;

            public AsyncFilesDownloader(CyclicBarrier barrier, JSONObject fileInfo, AfterDownloads afterDownloads) {
                this.barrier = barrier;
                this.fileInfo = fileInfo;
                this.afterDownloads = afterDownloads;
            }

            public void run() {
                // Starts as true, so a non-200 reply, a null reply and each caught exception all
                // count as a failed download.
                boolean downloadFailed = true;
                String fileDownloadUrl = "";
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    fileDownloadUrl = fileInfo.getString("downloadUrl");
                    String fileLocalPath = fileInfo.getString("localUrl");

                    fileLocalPath = fileLocalPath.replaceFirst("dralatec",
                            "dralatec_sync"); // Change folder name for downloads

                    DralatecUtils.LogDebug("DRALATEC AsyncFilesDownloader", "Downloading " +
                            fileLocalPath + " ...");

                    HttpGet getRequest = new HttpGet(fileDownloadUrl);
                    HttpResponse response = httpClient.execute(getRequest);

                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Context context = DralatecApp.getAppContext();
                        File filesDir = context.getFilesDir();
                        // The path is checked again here because this thread resolves it on its
                        // own instead of reusing the pre-created File.
                        File fileToDownload = resolveSyncFile(filesDir, fileLocalPath);

                        //open streams, closed on success and on an error
                        try (InputStream is = response.getEntity().getContent();
                             FileOutputStream fos = new FileOutputStream(fileToDownload)) {
                            //actual download code
                            byte buf[] = new byte[1024];
                            int len;
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream, and the try-with-resources block closes both streams.
                            while ((len = is.read(buf)) > 0)
                                fos.write(buf, 0, len);
                        }

                        DralatecUtils.LogDebug("DRALATEC AsyncFilesDownloader", "Finished downloading " + fileLocalPath);
                        downloadFailed = false;
                    } else {
                        int responseCode = -1;
                        if (response != null) {
                            responseCode = response.getStatusLine().getStatusCode();
                        }
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", "Got a server error or status code different " +
                                "than 200 or no response: " + responseCode);
                    }
                } catch(FileNotFoundException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                }  catch (ClientProtocolException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                } catch (IOException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                }finally {
                    // the client was made for this one download
                    httpClient.getConnectionManager().shutdown();
                    try {
                        // cancel must happen before await, because AfterDownloads reads the flag
                        // once the last thread arrives.
                        if (downloadFailed) {
                            afterDownloads.cancel();
                        }

                        barrier.await();
                    } catch (InterruptedException e) {
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Canonicalizes both paths and accepts only files strictly inside filesDir/dralatec_sync. For
     * example, "dralatec_sync/../x" resolves to filesDir/x and is rejected, and the sync folder
     * itself is also rejected because of the trailing separator in the check.
     */
    private static File resolveSyncFile(File filesDir, String localPath) throws IOException {
        File baseDir = new File(filesDir, "dralatec_sync").getCanonicalFile();
        File file = new File(filesDir, localPath).getCanonicalFile();
        if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("File path is outside of the sync folder: " + localPath);
        }
        return file;
    }

    /**
     * Adds a "package" object with id, the relative file list and the stored last update time to
     * the request. It sends -1 when no time is stored, and a non-numeric stored value throws
     * NumberFormatException out of this method.
     */
    private void addPackageInfo(String packageId, JSONObject info) throws JSONException {
        JSONObject packageInfo = new JSONObject();
        packageInfo.put("id", packageId);

        List<String> files = DLCFiles.listRelativeFiles(getPackageDirectory(packageId));
        JSONArray filesArray = new JSONArray();
        for (String file : files) {
            filesArray.put(file);
        }

        packageInfo.put("files", filesArray);

        String lastUpdateTime  = KeyValueStorage.getValue(DLCLastUpdateKeys.lastUpdateKey(packageId));
        long lastUpdate = -1;
        if(!TextUtils.isEmpty(lastUpdateTime)) {
            lastUpdate = Long.parseLong(lastUpdateTime);
        }

        packageInfo.put("lastUpdate", lastUpdate);

        info.put("package", packageInfo);
    }

    /**
     * Only 403 has an effect, and it disables the feature for good. Every other status, and a null
     * response (-1), is ignored.
     */
    private void handleHttpStatus(HttpResponse response) {
        int responseCode = -1;
        if (response != null) {
            responseCode = response.getStatusLine().getStatusCode();
        }

        if(responseCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, shutting down DLC!");
            shutDown();
        }
    }

    /**
     * Logs every time it reports true, because callers use it as a guard right before returning
     * early.
     */
    private synchronized boolean isDisabled() {
        if (disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC it's disabled");
        }

        return disabled;
    }

    private synchronized boolean isInitialized() {
        if (!initialized) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC is not initialized");
        }

        return initialized;
    }

    private synchronized void shutDown() {
        DralatecUtils.LogDebug(TAG, "Shutting down DLC!");
        disabled = true;
    }

    /**
     * Called from the last checker thread at the barrier. It removes deleted packages from the
     * stored list before posting, so later checks skip them.
     */
    private synchronized void postPackagesStatus(boolean hasPendingChanges, List<String> packagesWithPendingChanges,
                                                 List<String> packagesWithDeletedContent) {
        saveSyncedPackages(null, packagesWithDeletedContent);
        BusProvider.getInstance().post(
                new DLCPackagesStatusUpdateEvent(hasPendingChanges, packagesWithPendingChanges, packagesWithDeletedContent));
    }

    /**
     * Keeps the stored packages in order minus the removals, then appends additions that are not
     * already present. For example, stored "a,b,c" with add [d,b] and remove [b] gives "a,c,d,b".
     * An empty result stores an empty string, which getSyncedPackages reads as null.
     */
    private void saveSyncedPackages(List<String> addPackages, List<String> removePackages) {
        String[] syncedPackages = getSyncedPackages();

        List<String> updatedPackagesList = new ArrayList<String>();
        if (syncedPackages != null) {
            for (String syncedPackage : syncedPackages) {
                if (removePackages != null && removePackages.contains(syncedPackage)) {
                    continue;
                }

                updatedPackagesList.add(syncedPackage);
            }
        }

        if (addPackages != null) {
            for (String newPackage : addPackages) {
                if (updatedPackagesList.contains(newPackage)) {
                    continue;
                }

                updatedPackagesList.add(newPackage);
            }
        }

        KeyValueStorage.setValue("dlc_synced_packages", TextUtils.join(",", updatedPackagesList));
    }

    /**
     * Returns null for a missing or empty value, and otherwise splits on the commas written by
     * saveSyncedPackages.
     */
    private String[] getSyncedPackages() {
        String syncedPackages = KeyValueStorage.getValue("dlc_synced_packages");

        if (TextUtils.isEmpty(syncedPackages)) {
            return null;
        }

        return syncedPackages.split(",");
    }

    /**
     * Any entry in either the download or the delete array counts as a pending change.
     */
    private boolean hasPendingChanges(JSONObject responseJSON) throws JSONException {
        int delete = 0;
        int download = 0;

        if(responseJSON.has("download")) {
            download = responseJSON.getJSONArray("download").length();
        }

        if(responseJSON.has("delete")) {
            delete = responseJSON.getJSONArray("delete").length();
        }

        return download > 0 || delete > 0;
    }

    private String getPackageDirectory(String packageId) {
        // The path must sit under "dralatec", because downloads go to the path with its first
        // "dralatec" replaced and AfterDownloads copies "dralatec_sync" back onto "dralatec".
        return "dralatec/dlc/" + packageId;
    }

    private void postSyncStarted() {
        // Reads currentPackageId, which startSync sets before calling this.
        BaseDLCPackageSyncEvent event = new DLCPackageSyncStartedEvent(currentPackageId);
        BusProvider.getInstance().post(event);
        sendSyncEvent(event, "dlc_sync_started", null);
    }

    /**
     * Used where the flag is still set. AfterDownloads clears it itself and calls postSyncFailed
     * directly.
     */
    private void failSync(DLCSyncErrorCodes errorCode, String errorMessage) {
        syncInProgress = false;
        postSyncFailed(errorCode, errorMessage);
    }

    private void postSyncFailed(DLCSyncErrorCodes errorCode, String errorMessage) {
        BaseDLCPackageSyncEvent event =
                new DLCPackageSyncFailedEvent(currentPackageId, errorCode, errorMessage);
        DralatecUtils.LogError(TAG, errorMessage);
        BusProvider.getInstance().post(event);

        JSONObject extra = new JSONObject();
        try {
            // The error code goes into the analytics payload, and sendSyncEvent adds the package
            // id next to it.
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: dlc_sync_failed");
        }

        sendSyncEvent(event, "dlc_sync_failed", extra);
    }

    private void sendSyncEvent(BaseDLCPackageSyncEvent event, String eventName, JSONObject extra) {
        if (extra == null) {
            extra = new JSONObject();
        }

        try {
            // If the package id can't be added, the analytics event is dropped, but the bus event
            // has already been posted by the caller.
            extra.put("packageId", event.PackageId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        GrowHighway.getInstance().sendEvent(eventName, extra);
    }
}
