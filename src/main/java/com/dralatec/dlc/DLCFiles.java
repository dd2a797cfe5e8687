package com.dralatec.dlc;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to handle DLC assets
 * <p/>
 */
public class DLCFiles {

    /**
     * Gets under the specified (relative) directory and collects files under there.
     * <p/>
     * For each directory it finds it will get inside there, and collect files there.
     * Basically scoops the entire directory it's given.
     * <p/>
     * Works only if the give base-path is relative from the files directory.
     * i.e. If your files location is "/data/data/my_package/files/", and your
     * desired directory to be scoops is "/data/data/my_package/files/images/Level9"
     * then the basePath should be "images/Level9"
     * <p/>
     * Works only relative to the folder. To identify the files absolutely - use
     * {@link #listAbsoluteFiles(String)}
     *
     * @return a list of <b>relative</b> files found under the given base-path.
     */
    static synchronized List<String> listRelativeFiles(String basePath) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File baseFile = new File(filesDir, basePath);
        // listFiles returns null when the path is missing or is not a directory, so such a base
        // path yields an empty list.
        File[] files = baseFile.listFiles();

        List<String> fileStrings = new ArrayList<String>();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Recursion keeps the path relative, so "images" holding "a/b.png" gives
                    // "images/a/b.png"; directories themselves are never listed.
                    fileStrings.addAll(listRelativeFiles(basePath + "/" + f.getName()));
                } else {
                    fileStrings.add(basePath + "/" + f.getName());
                }
            }
        }

        return fileStrings;
    }

    /**
     * Copies a given file from the <b>srcRelPath</b> to <b>dstRelPath</b>
     */
    static synchronized void copy(String srcRelPath, String dstRelPath, boolean overwrite) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File srcFile = new File(filesDir, srcRelPath);

        // A missing source is silently skipped, with nothing copied and no error.
        if (!srcFile.exists()) return;
        File dstFile = new File(filesDir, dstRelPath);

        // chomping through a directory
        if (srcFile.isDirectory()) {
            // The second exists check covers a directory that appeared between the first check and
            // mkdir, so only a real failure to create aborts.
            if (!dstFile.exists() && !dstFile.mkdir()) {
                if (!dstFile.exists()) {
                    DralatecUtils.LogError("DRALATEC DLCUtils",
                            "(copyOnFS) Unable to create directory" + dstFile.getAbsolutePath());
                    return;
                }
            }

            // Children are copied one by one with the same overwrite flag, so a directory copy
            // merges into an existing target.
            String[] list = srcFile.list();
            for (int idx = 0; idx < list.length; idx++) {
                copy(srcRelPath + File.separator + list[idx],
                        dstRelPath + File.separator + list[idx], overwrite);
            }
        } else {
            try (FileInputStream from = new FileInputStream(srcFile)) {
                copyStream(from, dstFile, overwrite);
            } catch (IOException e) {
                // rethrows the original exception without declaring it
                throw DLCFiles.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    private static void copyStream(InputStream is, File dst, boolean overwrite)
            throws IOException {
        // With overwrite false an existing file is left untouched; the caller closes the input
        // stream.
        if (dst.exists() && !overwrite) return;

        try (OutputStream to = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // A read of 0 or -1 ends the loop; the output is closed on success and on an exception.
            while ((len = is.read(buf)) > 0) {
                to.write(buf, 0, len);
            }
        }
    }

    public static synchronized boolean delete(String name) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File fileToDelete = new File(filesDir, name);

        // A missing file counts as deleted, so repeated calls return true.
        if (!fileToDelete.exists()) return true;

        return fileToDelete.delete();
    }

    public static synchronized boolean deleteRecursive(String name) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File fileToDelete = new File(filesDir, name);

        if (!fileToDelete.exists()) return true;

        if (fileToDelete.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory; the first
            // failing child stops the walk and returns false.
            for (File child : fileToDelete.listFiles()) {
                if (!deleteRecursive(name + File.separator + child.getName())) {
                    return false;
                }
            }
        }

        return fileToDelete.delete();
    }

    /**
     * Gets under the specified (relative) directory and collects files under there.
     * <p/>
     * For each directory it finds it will get inside there, and collect files there.
     * Basically scoops the entire directory it's given.
     * <p/>
     * Works only if the give base-path is relative from the files directory.
     * i.e. If your files location is "/data/data/my_package/files/", and your
     * desired directory to be scoops is "/data/data/my_package/files/images/Level9"
     * then the basePath should be "images/Level9"
     *
     * @return a list of <b>absolute</b> files found under the given base-path.
     */
    static synchronized List<String> listAbsoluteFiles(String basePath) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File baseFile = new File(filesDir, basePath);
        File[] files = baseFile.listFiles();

        List<String> fileStrings = new ArrayList<String>();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    fileStrings.addAll(listAbsoluteFiles(basePath + "/" + f.getName()));
                } else {
                    // Unlike the relative listing, entries are absolute paths, while recursion
                    // still passes the relative base path.
                    fileStrings.add(f.getAbsolutePath());
                }
            }

        }

        return fileStrings;
    }

    /**
     * Resolves a base-path to an absolute path
     *
     * @param basePath the path relative to our files directory
     * @return the absolute path given a relative one
     */
    static synchronized String resolvePath(String basePath, String filename) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        // basePath and filename are joined with "/", e.g. "images" and "a.png" resolve to filesDir
        // plus "/images/a.png".
        File realFile = new File(filesDir, basePath + "/" + filename);

        return realFile.getAbsolutePath();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
