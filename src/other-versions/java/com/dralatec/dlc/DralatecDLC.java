/*
 * Checks stored downloadable content packages against a server and syncs one package at a time
 * into the app's files folder. A status check starts one thread per package. A CyclicBarrier joins
 * these threads, and its action either posts a status event or disables the module. A sync posts
 * the package's local file list and lastUpdate to "dlc/files". It stages the returned downloads in
 * "dralatec_sync" with one thread per file and a second barrier, then applies deletes, stores
 * lastUpdate and copies staging into "dralatec". mInitialized and mIsDisabled gate the public
 * operations, so initialize must run first, and mSyncInProgress with mPackageId tracks the single
 * sync in flight.
 */
package com.dralatec.dlc;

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
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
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

import org.apache.http.HttpEntity;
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

/**
 * The Main class of this module. It all starts here.
 */

public class DralatecDLC {

    /**
     * Initializes the dlc module and checks the status of previously synced packages.
     */
    public synchronized void initialize() {
        // A second call only logs and returns, so the bus event, the server event and the status
        // check are not repeated.
        if (mInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec DLC can't be initialized twice !");
            return;
        }

        if (isShutdown()) {
            return;
        }

        // The flag is set before the events and the status check run, so any re-entrant call
        // returns at the mInitialized check above. A disabled module stays uninitialized.
        mInitialized = true;

        // The bus event and a "dlc_init" server event with an empty payload go out before the
        // status check, so initialization is announced even when no package is stored.
        BusProvider.getInstance().post(new DralatecDLCInitializedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_DLC_INITIALIZED, new JSONObject());

        // The nested call takes the same reentrant monitor, so it proceeds. It returns once
        // checker threads are started and does not wait for their results.
        checkSyncedPackagesStatus();
    }

    /**
     * Start updates check for files for a SINGLE package
     * Fires updates check as CyclicBarrier start.
     *
     * @param packageId
     */
    public synchronized void checkPackageStatus(String packageId) {
        // A null or empty id returns silently, unlike startSync, which logs the same case.
        if (TextUtils.isEmpty(packageId)) {
            return;
        }

        if (!isInitialized() || isShutdown()) {
            return;
        }

        // A one-element array gives a barrier with one party, so the status event that follows
        // covers only this package. A 404 for it also drops the id from the stored list through
        // fireDLCPackagesStatus.
        startUpdatesCheck(new String[]{packageId});
    }

    /**
     * Start updates check for files for all packages previously synced
     * Fires updates check as CyclicBarrier start (internal mechanism won't run BusProvider post on main thread)
     */
    public synchronized void checkSyncedPackagesStatus() {
        if (!isInitialized() || isShutdown()) {
            return;
        }

        // The stored comma-joined string is split, so a stored value "a,b" yields {"a", "b"}.
        String[] packages = getSyncedPackages();
        // Null covers both a missing key and an empty stored string, which updateStoredPackages
        // writes when the last package is removed.
        if (packages == null) {
            /*
             * If DLC has not previously been synced & initialized,
             * packages == null
             * Let the message handler know that we finished checking
             * for updates at startup but there's no packages
             */
            fireDLCPackagesStatus(false, null, null);
            return;
        }

        DralatecUtils.LogDebug(TAG, "Starting update check for packages: " + TextUtils.join(", ", packages));
        startUpdatesCheck(packages);
    }

    /**
     * Starts sync of a package that is not yet downloaded/synced
     *
     * @param packageId
     * @return <code>true</code> if sync operation started, <code>false</code> otherwise
     */
    public synchronized boolean startSync(String packageId) {
        // The empty-id check comes before the initialization and disabled checks, so it is
        // reported even on an uninitialized module.
        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError(TAG, "Unable to start operation, provided package ID is empty");
            return false;
        }

        if (!isInitialized() || isShutdown()) {
            return false;
        }

        // Only one sync runs at a time. The flag is cleared by failDLCSync, by FilesRequestHandler
        // when no download started, or by AfterDownloads after its barrier trips. Until then every
        // startSync returns false.
        if (mSyncInProgress) {
            DralatecUtils.LogDebug(TAG, "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        mSyncInProgress = true;
        // mPackageId is read later on other threads by the request handler, AfterDownloads and the
        // event helpers, so it must be set before the request is sent.
        mPackageId = packageId;

        /*
        * Delete the sync folder before applying the next sync request
        */
        if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
            // Any staging folder left from an earlier sync is removed first. If that fails, the
            // flag is released and no started event is posted.
            mSyncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug(TAG, "Starting DLC Sync ...");

        // The started event is posted before the request, so listeners always see it before the
        // finished or failed event for this sync.
        fireDLCSyncStarted();

        /*
        * POST package information and requests downloads list for the given package id
        * The list of files to download is the output of this request.
        */
        HighwayUtils.postCustomServicesRequest("dlc/files", new FilesRequestHandler());

        // True means only that the request was handed off. The outcome arrives later through the
        // FilesRequestHandler callbacks.
        return true;
    }

    /**
     * Constructs the path to a file given the packageId (for path) and the filename.
     *
     * @param packageId
     * @param filename
     */
    public String getPathToFile(String packageId, String filename) {
        // For example, package "p" with "a.png" passes "dralatec/dlc/p" and "a.png" to
        // DLCUtils.getPathsFS. No initialization or disabled check is made here.
        return DLCUtils.getPathsFS(getPackageRelativePath(packageId), filename);
    }

    /**
     * Fetches the relative path on each local file in the package
     *
     * @param packageId
     */
    public List<String> getListOfFiles(String packageId) {
        // Uses the same "dralatec/dlc/<packageId>" folder as getPathToFile, also without
        // initialization or disabled checks.
        return DLCUtils.getListPathsFS(getPackageRelativePath(packageId));
    }

    /**
     * Asynchronously executes file updates checking
     *
     * @param packages array of package ids to check for updates
     */
    private void startUpdatesCheck(String[] packages) {
        AfterPackagesChecked afterPackagesChecked = new AfterPackagesChecked();
        // The party count equals the number of ids, and the action runs once on the last thread to
        // arrive. CyclicBarrier rejects a count below one with IllegalArgumentException, so at
        // least one id must be passed.
        CyclicBarrier cb = new CyclicBarrier(packages.length, afterPackagesChecked);
        for (int i = 0; i < packages.length; i++) {
            String packageId = packages[i];
            DralatecUtils.LogDebug(TAG, "Starting checker thread for: " + packageId);
            // All threads share one AfterPackagesChecked, which is why its recording methods are
            // synchronized.
            new Thread(new AsyncChangesChecker(cb, packageId, afterPackagesChecked), "ChangesChecker " + i).start();
        }
    }

    /**
     * Posts one package's local file list and lastUpdate to "dlc/files" on its own thread, records
     * the outcome in the shared AfterPackagesChecked, then waits at the barrier.
     */
    private class AsyncChangesChecker implements Runnable {
        private static final String TAG = "DRALATEC AsyncChangesChecker";
        private AfterPackagesChecked mAfterChecked;
        private String mPackageId;
        private CyclicBarrier mBarrier;

        public AsyncChangesChecker(CyclicBarrier cb, String packageId, AfterPackagesChecked afterPackagesChecked) {
            mBarrier = cb;
            mAfterChecked = afterPackagesChecked;
            mPackageId = packageId;
        }

        @Override
        public void run() {
            // Each flag starts false, so an exception or an unexpected status such as 500 records
            // nothing, and the package simply counts as unchanged.
            boolean hasChanges = false;
            boolean deleted = false;
            boolean shouldShutdown = false;

            try {
                // This return still runs the finally block below, so the thread reaches the
                // barrier.
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                if (postData == null) {
                    return;
                }

                addDLCPackageInfo(mPackageId, postData);

                // The post is synchronous on this checker thread, unlike the callback-based
                // request used by startSync.
                HttpResponse response = NetUtils.post(postData, HighwayConfig.getInstance().getFullServicesUrl("dlc/files"));

                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // For a 200 response, the package counts as changed when the "download" or
                    // "delete" array is non-empty.
                    if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity);
                        DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + result);

                        // A body that is not valid JSON throws JSONException, which lands in the
                        // catch below with hasChanges still false.
                        JSONObject dlcPackageJSON = new JSONObject(result);
                        hasChanges = packageHasChanges(dlcPackageJSON);
                    } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        //the package no longer exists on the server so it should be removed from the device
                        deleted = true;
                    } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        //DLC is forbidden for this application, flag DLC for shutdown
                        DralatecUtils.LogError(TAG, "This application is not allowed use DLC, DLC will shutdown!");

                        shouldShutdown = true;
                    }
                }
            } catch (Exception ex) {
                DralatecUtils.LogError(TAG, ex.toString());
            } finally {
                // At most one flag is set per run, so at most one outcome is recorded for the
                // package.
                if (hasChanges) {
                    mAfterChecked.packageUpdated(mPackageId);
                } else if (deleted) {
                    // The local package folder is removed before the result is recorded, so its
                    // files are gone by the time the status event fires.
                    DLCUtils.deleteRecursiveFromFS(getPackageRelativePath(mPackageId));
                    mAfterChecked.packageDeleted(mPackageId);
                } else if (shouldShutdown) {
                    mAfterChecked.flagShutdown();
                }

                try {
                    // Every checker must reach await exactly once, even after the early return for
                    // a null postData or an exception, because the barrier action runs only when
                    // all parties have arrived. A thread that never arrives would keep the status
                    // event from ever firing.
                    mBarrier.await();
                } catch (InterruptedException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Gathers the results of every checker in one batch. run is the barrier action, and barrier
     * arrival orders each checker's recording before it, so it sees all results.
     */
    private class AfterPackagesChecked implements Runnable {
        private static final String TAG = "DRALATEC AfterPackagesChecked";
        /**
         * The lists keep arrival order, not the order of the ids given to startUpdatesCheck.
         */
        private List<String> updatedPackages = new ArrayList<String>();
        private List<String> deletedPackages = new ArrayList<String>();
        private boolean shouldShutdown = false;

        @Override
        public void run() {
            // A single 403 for any package disables the module and suppresses the status event for
            // the whole batch, including updates found for other packages. Otherwise hasChanges is
            // true only when at least one package was updated, so one 404 and no updates posts
            // false with a one-entry deleted list.
            if (shouldShutdown) {
                shutdown();
            } else {
                //fire package updates event...
                fireDLCPackagesStatus(!updatedPackages.isEmpty(), updatedPackages, deletedPackages);
            }
        }

        /**
         * Checker threads call this concurrently, and ArrayList is not synchronized itself, so the
         * monitor guards the add.
         */
        public synchronized void packageUpdated(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " has updates");
            updatedPackages.add(packageId);
        }

        public synchronized void packageDeleted(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " was deleted");
            deletedPackages.add(packageId);
        }

        /**
         * Signals the current operation to shut down
         */
        public synchronized void flagShutdown() {
            // Read only in run, which executes after every checker has arrived.
            shouldShutdown = true;
        }
    }

    private void handleForbidden(HttpResponse response) {
        // A missing response maps to -1, so only an actual 403 response disables the module.
        int status = response != null ? response.getStatusLine().getStatusCode() : -1;
        if (status == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, shutting down DLC!");
            shutdown();
        }
    }

    /**
     * Callbacks for the "dlc/files" request sent by startSync. Every branch refers to the package
     * through mPackageId.
     */
    private class FilesRequestHandler implements HighwayUtils.ICustomRequestHandler {

        @Override
        public void onSuccess(JSONObject responseJSON) {
            // True means the download barrier, not this method, now owns clearing the flag and
            // posting the final event.
            boolean waitForDownloads = false;

            try {
                DralatecUtils.LogDebug(TAG, "(FilesRequestHandler) Got a success response from server with data: " + responseJSON.toString());

                // A response without "download" skips straight to deletes.
                if (responseJSON.has("download")) {
                    JSONArray downloadArr = responseJSON.getJSONArray("download");
                    try {
                        // Returns false for an empty array, which also leads to the direct delete
                        // path.
                        waitForDownloads = syncDownloadPackage(responseJSON, downloadArr);
                    } catch (Exception ex) {
                        // Files created so far in the staging folder stay until the next startSync
                        // removes that folder.
                        failDLCSync(DLCSyncErrorCodes.DOWNLOAD_ERROR, "So... assets sync had an error. Stopping here.");
                        return;
                    }
                }

                /*
                * We're synchronizing download && delete.
                * This step releases the sync flag and updates the sync
                * only if we didn't start download of new assets.
                */
                if (!waitForDownloads) {
                    // With no download started, the delete entries are applied at once to the live
                    // files, and no staging copy follows.
                    if (!syncDeletePackage(responseJSON)) {

                        failDLCSync(DLCSyncErrorCodes.DELETE_ERROR, "Failed to sync delete. Leaving last update time as is.");
                        return;
                    }

                    DralatecUtils.LogDebug(TAG, "Sync of delete completed (without waiting for downloads). Updating last update time");

                    // lastUpdate is stored as a decimal string only when the key is present. For
                    // example, 1500 is stored as "1500", and addDLCPackageInfo reads it back with
                    // Long.parseLong.
                    if (responseJSON.has("lastUpdate")) {
                        long lastUpdate = responseJSON.getLong("lastUpdate");
                        KeyValueStorage.setValue(DLCConfig.keyLastUpdatePackage(mPackageId), "" + lastUpdate);
                    }
                }
            } catch (Exception e) {
                // Catches JSON errors from reading the response, such as a "download" value that
                // is not an array or a non-numeric "lastUpdate".
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "General failure when syncing package. " + e.toString());
                return;
            }

            // Every failure path above has already returned, so reaching here with no downloads
            // means the sync completed within this callback.
            if (!waitForDownloads) {
                mSyncInProgress = false;

                fireSyncFinished();
            }
        }

        @Override
        public void onFail(String message, HttpResponse response) {
            // A non-null response with a non-200 status counts as a server error. A null response,
            // or a 200 delivered as a failure, falls to the general error with the given message.
            if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                int status = response.getStatusLine().getStatusCode();

                failDLCSync(DLCSyncErrorCodes.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + status);

                // The failure event goes out first, and only then does a 403 disable the module.
                handleForbidden(response);
            } else {
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, message);
            }
        }

        @Override
        public void addCustomJSONData(JSONObject postData) throws JSONException {
            // The same package block the checkers send, so the server compares the same file list
            // and lastUpdate.
            addDLCPackageInfo(mPackageId, postData);
        }

        /**
         * Adds mPackageId to the stored list without duplicating it, so later
         * checkSyncedPackagesStatus calls include it, then posts the bus and server events.
         */
        private void fireSyncFinished() {
            List<String> addedPackages = new ArrayList<String>();
            addedPackages.add(mPackageId);
            updateStoredPackages(addedPackages, null);

            DLCPackageSyncFinishedEvent finishedEvent = new DLCPackageSyncFinishedEvent(mPackageId);
            BusProvider.getInstance().post(finishedEvent);
            sendBaseDLCPackageEvent(finishedEvent, EVENT_DLC_SYNC_FINISHED, null);
        }

        /**
         * Returns true when "delete" is absent or empty. It stops at the first failing entry, and
         * files deleted before that point stay deleted.
         */
        private boolean syncDeletePackage(JSONObject dlcPackageJSON) {
            try {
                if (dlcPackageJSON.has("delete")) {
                    JSONArray deleteArr = null;

                    try {
                        deleteArr = dlcPackageJSON.getJSONArray("delete");
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " + e.getMessage());
                        return false;
                    }

                    if (deleteArr != null) {
                        for (int i = 0; i < deleteArr.length(); i++) {
                            try {
                                // Each entry is a path relative to the app files folder.
                                String url = deleteArr.getString(i);
                                // A single path outside the files folder aborts the remaining
                                // deletes and fails the sync.
                                if (!isInsideFolder(DralatecApp.getAppContext().getFilesDir(), url)) {
                                    DralatecUtils.LogError(TAG, "File path is outside of the files folder: " + url);
                                    return false;
                                }
                                if (!DLCUtils.deleteFileFromFS(url)) {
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

        /**
         * Syncs downloads
         * The only exception it throws is if it already threw an exception somewhere so it doesn't handle that case
         * it simply re-throws it so we can handle it in the caller method
         *
         * @param dlcPackageJSON
         * @param downloadArr
         * @return <code>true</code> if downloads were started, <code>false</code> if there is nothing to download
         */
        private boolean syncDownloadPackage(JSONObject dlcPackageJSON, JSONArray downloadArr) throws Exception {
            try {
                if (downloadArr.length() > 0) {
                    // "lastUpdate" is required once there is something to download. If it is
                    // missing, JSONException is rethrown and the caller reports DOWNLOAD_ERROR.
                    final long lastUpdate = dlcPackageJSON.getLong("lastUpdate");

                    File targetFile;
                    File rootPath = DralatecApp.getAppContext().getFilesDir();
                    // This first pass validates every path and creates each empty target file and
                    // its folders before any thread starts. A bad path therefore aborts the sync
                    // before any download begins.
                    for (int i = 0; i < downloadArr.length(); i++) {
                        JSONObject urlObject = downloadArr.getJSONObject(i);

                        String localUrl = urlObject.getString("localUrl");
                        // replaceFirst takes a regex and replaces the first match anywhere in the
                        // string. For example, "dralatec/dlc/p/a.png" becomes
                        // "dralatec_sync/dlc/p/a.png". Downloads go to this staging folder, and the
                        // live "dralatec" folder changes only at the copy in AfterDownloads. The
                        // same rewrite must match the one in AsyncFileDownloader.
                        localUrl = localUrl.replaceFirst("dralatec", "dralatec_sync");

                        if (!isInsideFolder(rootPath, localUrl)) {
                            throw new IOException("File path is outside of the files folder: " + localUrl);
                        }

                        targetFile = new File(rootPath, localUrl);
                        // Takes the folder part of the absolute path. For example,
                        // ".../files/dralatec_sync/dlc/p/a.png" gives
                        // ".../files/dralatec_sync/dlc/p".
                        String dirPath = targetFile.getAbsolutePath().substring(0, targetFile.getAbsolutePath().lastIndexOf(File.separator));
                        File filePath = new File(dirPath);
                        // The mkdirs result is not checked. createNewFile returns false, without
                        // throwing, when the file already exists.
                        filePath.mkdirs();
                        targetFile.createNewFile();
                    }

                    // The whole response is kept so the delete step can run after the downloads.
                    AfterDownloads afterDownloads = new AfterDownloads(lastUpdate, dlcPackageJSON);
                    // The barrier has one party per download entry. The length is above zero
                    // because of the length check above.
                    CyclicBarrier cb = new CyclicBarrier(downloadArr.length(), afterDownloads);
                    for (int i = 0; i < downloadArr.length(); i++) {
                        // Each thread gets its own entry object and its own thread name
                        // "Downloader i".
                        new Thread(new AsyncFileDownloader(cb, downloadArr.getJSONObject(i), afterDownloads), "Downloader " + i).start();
                    }

                    // Returning true leaves mSyncInProgress set until AfterDownloads finishes.
                    return true;
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + e.getMessage());
                // Rethrown so onSuccess posts DOWNLOAD_ERROR and releases the sync flag.
                throw e;
            }

            // Reached only for an empty array, so the caller applies deletes and finishes
            // immediately.
            return false;
        }

        /**
         * Downloads one entry's "downloadUrl" into its staging file, reports failure to the shared
         * AfterDownloads, then waits at the barrier.
         */
        private class AsyncFileDownloader implements Runnable {
            private static final String TAG = "DRALATEC AsyncFilesDownloader";
            private JSONObject mUrlObject;
            private CyclicBarrier mBarrier;
            private AfterDownloads mAfterDownloads;

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject urlObject, AfterDownloads afterDownloads) {
                mBarrier = barrier;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            @Override
            public void run() {
                // The flag starts true and is cleared only after the whole body is written, so any
                // other path, including a non-200 status, counts as a failed download.
                boolean failed = true;
                HttpClient httpclient = new DefaultHttpClient();

                try {
                    String downloadUrl = mUrlObject.getString("downloadUrl");
                    String localUrl = mUrlObject.getString("localUrl");
                    // Resolves to the same staging file that syncDownloadPackage created before
                    // this thread started.
                    localUrl = localUrl.replaceFirst("dralatec", "dralatec_sync");

                    DralatecUtils.LogDebug(TAG, "Downloading " + localUrl + " ...");

                    HttpGet getRequest = new HttpGet(downloadUrl);
                    HttpResponse response = httpclient.execute(getRequest);

                    // Only a 200 response writes data. Any other status leaves the empty file
                    // created earlier and marks the download as failed.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        File rootPath = DralatecApp.getAppContext().getFilesDir();
                        if (!isInsideFolder(rootPath, localUrl)) {
                            throw new IOException("File path is outside of the files folder: " + localUrl);
                        }
                        File file = new File(rootPath, localUrl);

                        // both streams are closed on success and on an error
                        try (InputStream inStream = response.getEntity().getContent();
                             FileOutputStream ofile = new FileOutputStream(file)) {
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = inStream.read(buffer)) > 0) {
                                ofile.write(buffer, 0, len);
                            }
                        }
                        DralatecUtils.LogDebug(TAG, "Finished downloading " + localUrl);

                        failed = false;
                    } else {
                        int status = response != null ? response.getStatusLine().getStatusCode() : -1;
                        DralatecUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: " + status);
                    }
                } catch (FileNotFoundException e) {
                    //Could not create new file.
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (ClientProtocolException e) {
                    //HTTP protocol error.
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (IOException e) {
                    //Error reading the response or writing file to disk.
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (JSONException e) {
                    // Thrown when the entry lacks "downloadUrl" or "localUrl".
                    DralatecUtils.LogError(TAG, e.toString());
                } finally {
                    // the client was made for this one download
                    httpclient.getConnectionManager().shutdown();
                    try {
                        // iFailed runs before await, and barrier arrival orders it before the
                        // barrier action, so AfterDownloads reads the flag after every failure is
                        // recorded.
                        if (failed) {
                            mAfterDownloads.iFailed();
                        }
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    }
                }
            }
        }

        /**
         * Barrier action that runs once on the last downloader to arrive. It finishes or fails the
         * sync and releases mSyncInProgress.
         */
        private class AfterDownloads implements Runnable {
            private String TAG = "DRALATEC AfterDownloads";
            /**
             * Starts true. Any one failed download sets it false, and nothing sets it back.
             */
            private boolean mDownloadSuccess = true;
            private long mLastUpdate;
            private JSONObject mDlcPackageJSON;

            public AfterDownloads(long assetsLastUpdate, JSONObject dlcPackageJSON) {
                mLastUpdate = assetsLastUpdate;
                mDlcPackageJSON = dlcPackageJSON;
            }

            @Override
            public void run() {
                try {
                    boolean success = false;
                    DLCSyncErrorCodes errorCode = DLCSyncErrorCodes.GENERAL_ERROR;
                    String errorMessage = null;
                    if (mDownloadSuccess) {
                        DralatecUtils.LogDebug(TAG, "Successfully downloaded assets. Syncing delete.");

                        // Deletes run only after every download succeeded. The order after that
                        // is: store lastUpdate, then copy staging into "dralatec" with the overwrite
                        // flag set.
                        if (syncDeletePackage(mDlcPackageJSON)) {
                            DralatecUtils.LogDebug(TAG, "Sync of delete completed (after download). Updating last update time.");
                            KeyValueStorage.setValue(DLCConfig.keyLastUpdatePackage(mPackageId), "" + mLastUpdate);

                            DLCUtils.copyOnFS("dralatec_sync", "dralatec", true);
                            success = true;
                        } else {
                            errorCode = DLCSyncErrorCodes.DELETE_ERROR;
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                        }
                    } else {
                        errorCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                    }

                    // The staging folder is removed whether the sync succeeded or failed. A
                    // failure to remove it is only logged.
                    if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
                        DralatecUtils.LogDebug(TAG, "Unable to delete temp dlc sync folder");
                    }

                    // Cleared before the event is posted, so the flag is already false when
                    // listeners receive it.
                    mSyncInProgress = false;
                    if (success) {
                        fireSyncFinished();
                    } else {
                        fireDLCSyncFailed(errorCode, errorMessage);
                    }
                } catch (Exception e) {
                    // Catches any exception from deletes, storage or the copy, and releases the
                    // flag through failDLCSync.
                    failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "Unable to finalize sync: " + e.getLocalizedMessage());
                }
            }

            /**
             * Called from downloader threads, always before their own await.
             */
            public void iFailed() {
                mDownloadSuccess = false;
            }
        }
    }

    /**
     * Creates the instance on the first call and returns the same object afterward. All state
     * lives on this one object.
     */
    public static DralatecDLC getInstance() {
        if (mInstance != null) {
            return mInstance;
        }

        mInstance = new DralatecDLC();
        return mInstance;
    }

    /**
     * Logs an error every time it returns true.
     */
    private synchronized boolean isShutdown() {
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC it's disabled");
        }

        return mIsDisabled;
    }

    private synchronized boolean isInitialized() {
        if (!mInitialized) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC is not initialized");
        }
        return mInitialized;
    }

    /**
     * Nothing in this class clears mIsDisabled, so initialize, both status checks and startSync
     * return early from then on.
     */
    private synchronized void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down DLC!");
        mIsDisabled = true;
    }

    private synchronized void fireDLCPackagesStatus(boolean hasChanges, List<String> toDownload, List<String> deleted) {
        updateStoredPackages(null, deleted);

        BusProvider.getInstance().post(new DLCPackagesStatusUpdateEvent(hasChanges, toDownload, deleted));
    }

    /**
     * Keeps stored ids in order minus the deleted ones, then appends new ids not already present.
     * For example, stored "a,b,c" with deleted [b] and added [d] becomes "a,c,d".
     */
    private void updateStoredPackages(List<String> addedPackages, List<String> deletePackages) {
        String[] packages = getSyncedPackages();
        List<String> finalList = new ArrayList<String>();
        if (packages != null) {
            for (String packageId : packages) {
                if (deletePackages == null || !deletePackages.contains(packageId)) {
                    finalList.add(packageId);
                }
            }
        }

        if (addedPackages != null) {
            for (String addedPackageId : addedPackages) {
                if (!finalList.contains(addedPackageId)) {
                    finalList.add(addedPackageId);
                }
            }
        }

        String finalListStr = TextUtils.join(",", finalList);
        // When the list ends up empty, an empty string is stored, which getSyncedPackages reads
        // back as null.
        KeyValueStorage.setValue("dlc_synced_packages", finalListStr);
    }

    private String[] getSyncedPackages() {
        String syncedPackages = KeyValueStorage.getValue("dlc_synced_packages");
        if (TextUtils.isEmpty(syncedPackages)) {
            return null;
        }

        // Entries are split on commas without trimming.
        return syncedPackages.split(",");
    }

    /**
     * For example, an empty "download" array with a two-entry "delete" array counts as changed.
     */
    private boolean packageHasChanges(JSONObject dlcPackageJSON) throws JSONException {
        int downloadCount = 0;
        if (dlcPackageJSON.has("download")) {
            JSONArray downloadArr = dlcPackageJSON.getJSONArray("download");
            downloadCount = downloadArr.length();
        }

        int deleteCount = 0;
        if (dlcPackageJSON.has("delete")) {
            JSONArray deleteArr = dlcPackageJSON.getJSONArray("delete");
            deleteCount = deleteArr.length();
        }

        return (downloadCount > 0 || deleteCount > 0);
    }

    /**
     * Canonical path resolution can throw IOException, which the callers let propagate as a
     * failure.
     */
    private static boolean isInsideFolder(File base, String relativePath) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = new File(base, relativePath).getCanonicalPath();
        // The base path gets a trailing separator before the prefix test. This keeps a sibling
        // such as "files2" from matching "files". For the same reason the base folder itself
        // returns false. Canonical paths resolve ".." and symlinks, so "dralatec/../../x" is tested
        // where it really points.
        return targetPath.startsWith(basePath + File.separator);
    }

    private String getPackageRelativePath(String packageId) {
        String dlcFilesDir = "dralatec/dlc";
        // For example, package "p" gives "dralatec/dlc/p".
        return dlcFilesDir + "/" + packageId;
    }

    private void fireDLCSyncStarted() {
        DLCPackageSyncStartedEvent startEvent = new DLCPackageSyncStartedEvent(mPackageId);
        BusProvider.getInstance().post(startEvent);
        sendBaseDLCPackageEvent(startEvent, EVENT_DLC_SYNC_STARTED, null);
    }

    /**
     * Used where the flag must still be released. AfterDownloads calls fireDLCSyncFailed directly
     * because it has already cleared the flag.
     */
    private void failDLCSync(DLCSyncErrorCodes code, String message) {
        mSyncInProgress = false;
        fireDLCSyncFailed(code, message);
    }

    private void fireDLCSyncFailed(DLCSyncErrorCodes code, String errorMessage) {
        // The event carries mPackageId, the package of the sync now in progress.
        DLCPackageSyncFailedEvent failedEvent = new DLCPackageSyncFailedEvent(mPackageId, code, errorMessage);
        DralatecUtils.LogError(TAG, errorMessage);
        BusProvider.getInstance().post(failedEvent);

        JSONObject extraObj = new JSONObject();
        try {
            // If building the payload fails, the server event is still sent, just without
            // "errorCode".
            extraObj.put("errorCode", code.getValue());
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_DLC_SYNC_FAILED);
        }
        sendBaseDLCPackageEvent(failedEvent, EVENT_DLC_SYNC_FAILED, extraObj);
    }

    /**
     * Callers post the bus event first, so a failure to add "packageId" skips only the server
     * event.
     */
    private void sendBaseDLCPackageEvent(BaseDLCPackageSyncEvent event, String eventName, JSONObject extraObj) {
        if (extraObj == null) {
            extraObj = new JSONObject();
        }

        try {
            extraObj.put("packageId", event.PackageId);
        } catch (JSONException ex) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        DralatecHighway.getInstance().sendEvent(eventName, extraObj);
    }

    /**
     * Writes a "package" object holding the id, the local file list and lastUpdate into the given
     * request JSON.
     */
    private void addDLCPackageInfo(String packageId, JSONObject targetJSON) throws JSONException {
        JSONObject packageJSON = new JSONObject();
        packageJSON.put("id", packageId);

        List<String> assetsList = DLCUtils.getListPathsInLocalFS(getPackageRelativePath(packageId));
        JSONArray assetsListJSON = new JSONArray();
        for (String asset : assetsList) {
            assetsListJSON.put(asset);
        }
        packageJSON.put("files", assetsListJSON);

        String lastUpdateValue = KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage(packageId));
        // -1 is sent when no time has been stored for the package yet.
        long lastUpdate = -1;
        if (!TextUtils.isEmpty(lastUpdateValue)) {
            // Long.parseLong throws NumberFormatException for a non-numeric stored value. This
            // class only stores decimal numbers here.
            lastUpdate = Long.parseLong(lastUpdateValue);
        }

        packageJSON.put("lastUpdate", lastUpdate);

        targetJSON.put("package", packageJSON);
    }

    // volatile: request and barrier threads clear it without the lock that startSync holds
    private volatile boolean mSyncInProgress = false;
    /**
     * Set once by initialize and never cleared.
     */
    private boolean mInitialized = false;
    private boolean mIsDisabled = false;
    /**
     * The package of the current or most recent sync. It is overwritten by each accepted
     * startSync.
     */
    private String mPackageId = null;

    private static DralatecDLC mInstance = null;

    // Events
    private static final String EVENT_DLC_INITIALIZED = "dlc_init";
    /**
     * Event names passed to DralatecHighway.sendEvent together with a "packageId" payload.
     */
    private static final String EVENT_DLC_SYNC_STARTED = "dlc_sync_started";
    private static final String EVENT_DLC_SYNC_FINISHED = "dlc_sync_finished";
    private static final String EVENT_DLC_SYNC_FAILED = "dlc_sync_failed";

    private static final String TAG = "DRALATEC DralatecDLC";

}
