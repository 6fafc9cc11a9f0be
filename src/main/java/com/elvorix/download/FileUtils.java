/*
 * Provides static file helpers for the download code: it resolves the app's private data
 * directories, copies assets and files, reads text, and computes the MD5 hex digests used to check
 * downloaded and patched files. initPaths must run first, because the directory getters return
 * fields that stay null until it sets them. Copies create missing parent folders and, unless told
 * to overwrite, skip a target that already exists. Most helpers throw IOException to the caller,
 * while the MD5, storage and asset probes report failure through null, a negative code or false.
 */
package com.elvorix.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Scanner;

public final class FileUtils {
    /**
     * All six paths are set only in initPaths and are null before it runs.
     */
    private static File configDir = null;
    private static File libDir = null;
    private static File assetsDir = null;
    private static File appDir = null;
    private static File jamresApk = null;
    private static File launchresApk = null;

    /**
     * Returns 0 on a match, -1 when the path is missing or not a regular file, -2 when no digest
     * could be computed, and -3 on a mismatch; the comparison is case-sensitive against fileMd5's
     * lowercase hex.
     */
    public static int checkMd5(File file, String expectedMd5) {
        if (file.exists() && file.isFile()) {
            String actualMd5 = fileMd5(file);
            if (actualMd5 == null) {
                return -2;
            }
            if (actualMd5.equals(expectedMd5)) {
                return 0;
            }
            return -3;
        }
        return -1;
    }

    public static File getJamresApk() {
        return jamresApk;
    }

    /**
     * Reaches getVolumeList and the StorageVolume getters through reflection and returns the path
     * of the first volume whose removable flag equals the argument; it returns null when none
     * matches or any reflective step throws.
     */
    private static String findExternalPath(Context ctx, boolean removable) {
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(sm);
            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removableRet = ((Boolean) isRemovable.invoke(storageVolumeElement)).booleanValue();
                if (removable == removableRet) {
                    return path;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError(e.toString());
        }
        return null;
    }

    /**
     * Maps the whole file read-only and feeds it to one MD5 digest, then renders the 16 result
     * bytes as 32 lowercase hex characters; on any failure it logs and returns null.
     */
    public static String fileMd5(File file) {
        FileInputStream in = null;
        String md5str;
        try {
            char[] toHex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            byte[] data = md5.digest();
            StringBuilder ret = new StringBuilder(data.length << 1);
            for (int i = 0; i < data.length; i++) {
                // Each byte gives two digits, high nibble first; masking with 15 drops the sign
                // bits, so byte 0xA7, held by Java as -89, yields toHex[10] and toHex[7], written
                // as a7.
                ret.append(toHex[(data[i] >> 4) & 15]).append(toHex[data[i] & 15]);
            }
            md5str = ret.toString();
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("Got Md5 Failed:" + e.toString());
            md5str = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
        AppLog.logDebug("File:" + file + " md5:" + md5str);
        return md5str;
    }

    private static String readStream(InputStream in) {
        // The delimiter \A matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream makes next() throw NoSuchElementException.
        Scanner scanner = new Scanner(in, "UTF-8");
        return scanner.useDelimiter("\\A").next();
    }

    private static String readStreamWithCharset(InputStream in, String charset) {
        Scanner scanner = new Scanner(in, charset);
        return scanner.useDelimiter("\\A").next();
    }

    /**
     * Everything lives under appdata in the app's internal files directory, with native libraries
     * split by the ABI from ResourceInjector.getCpuAbi and the two resource APKs kept under
     * dex/assets.
     */
    public static void initPaths(Context ctx) {
        appDir = new File(ctx.getFilesDir(), "appdata");
        String rootPath = appDir.toString();

        configDir = new File(rootPath, "config");
        libDir = new File(rootPath, "libs/" + ResourceInjector.getCpuAbi());
        assetsDir = new File(rootPath, "dex/assets/");

        jamresApk = new File(assetsDir, "jamres.apk");
        launchresApk = new File(assetsDir, "launchres.apk");

    }

    /**
     * Walks an asset path recursively and copies each file into the matching folder under outDir;
     * a path that can't be listed returns quietly.
     */
    private void extractAssets(AssetManager assets, String path, File outDir) throws IOException {
        String[] subContent;
        try {
            subContent = assets.list(path);
        } catch (IOException e) {
            return;
        }
        String assetRoot = path;
        for (String sub : subContent) {
            InputStream in;
            try {
                in = assets.open(assetRoot + "/" + sub);
            } catch (IOException e) {
                // not a file: treat it as a directory
                extractAssets(assets, assetRoot + "/" + sub, new File(outDir, sub));
                continue;
            }
            // The output folder is created only once a file is found for it, so asset folders that
            // hold no files produce no output folders.
            if (!outDir.exists() && !outDir.mkdirs()) {

                throw new IOException("mkdir failed:" + outDir.getAbsolutePath());
            }
            try {
                pipe(in, new FileOutputStream(new File(outDir, sub)));
                Log.d("Unity", "extract asset: " + assetRoot + "/" + sub + " => " + outDir.getAbsolutePath() + "/" + sub);
            } catch (IOException e) {
                // a file that fails to copy is skipped
            }
        }
    }

    /**
     * When override is false, an existing dstFile is left alone; otherwise the asset is streamed
     * over it in 1 KB chunks, and a parent folder that can't be created throws IOException.
     */
    public static void copyAsset(Resources r, String pathInAsset, File dstFile, boolean override) throws IOException {
        InputStream in;
        if (!override && dstFile.exists()) {
            AppLog.logDebug("Skip copy from assets " + pathInAsset + " exsited file:" + AppLog.fileInfo(dstFile));
            return;
        }
        if (!dstFile.getParentFile().exists()) {
            if (!dstFile.getParentFile().mkdirs()) {
                throw new IOException("Can not make dirs:" + dstFile.getParentFile().getAbsolutePath());
            }
        }
        AssetManager assets = r.getAssets();
        in = assets.open(pathInAsset);
        dstFile.getParentFile().setWritable(true);
        dstFile.setWritable(true);
        FileOutputStream out = new FileOutputStream(dstFile);
        byte[] buf = new byte[1024];
        while (true) {
            int readed = in.read(buf);
            if (readed <= 0) {
                out.flush();
                in.close();
                out.close();
                return;
            }
            out.write(buf, 0, readed);
        }
    }

    /**
     * Appends every line of the asset to willSet, each ending in \n whatever the source line
     * ending was, so a last line without a newline gains one.
     */
    public static void readAssetLines(Resources r, String pathInAsset, StringWriter willSet) throws IOException {
        AssetManager assets = r.getAssets();
        InputStream in = assets.open(pathInAsset);
        BufferedReader fin = new BufferedReader(new InputStreamReader(in));
        while (true) {
            String line = fin.readLine();
            if (line == null) {
                fin.close();
                return;
            }
            willSet.write(line + "\n");
        }
    }

    /**
     * Copies dstFile into the folder copyTo under the same name; remove set to true overwrites an
     * existing target instead of skipping it.
     */
    public static void copyFile(File dstFile, File copyTo, boolean remove) throws IOException {
        File targetFile = new File(copyTo, dstFile.getName());
        if (!remove && targetFile.exists()) {
            AppLog.logDebug("Skip exsited file copy:" + AppLog.fileInfo(targetFile));
            return;
        }
        FileInputStream in = new FileInputStream(dstFile);
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                throw new IOException("create dir failed:" + targetFile.getParentFile());
            }
        }
        FileOutputStream out = new FileOutputStream(targetFile);
        byte[] buf = new byte[1024];
        while (true) {
            int readed = in.read(buf);
            if (readed <= 0) {
                out.flush();
                in.close();
                out.close();
                return;
            }
            out.write(buf, 0, readed);
        }
    }

    /**
     * Uses the same line handling as readAssetLines with the platform default charset; the reader
     * is closed even when a write fails.
     */
    public static void readFileLines(File srcFile, StringWriter willSet) throws IOException {
        BufferedReader fin = new BufferedReader(new FileReader(srcFile));
        try {
            while (true) {
                String line = fin.readLine();
                if (line == null) {
                    break;
                }
                willSet.write(line + "\n");
            }
        } finally {
            fin.close();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1.
     */
    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        while (true) {
            int read = in.read(buf);
            if (read != -1) {
                out.write(buf, 0, read);
            } else {
                return;
            }
        }
    }

    /**
     * Writes the string's bytes in the platform default charset, replacing any existing content.
     */
    public static void writeFile(String str, File dstFile) throws IOException {
        if (!dstFile.getParentFile().exists()) {
            if (!dstFile.getParentFile().mkdirs()) {
                throw new IOException("make dir failed :" + dstFile.getParentFile().getAbsolutePath());
            }
        }
        FileOutputStream outFile = new FileOutputStream(dstFile);
        outFile.write(str.getBytes());
        outFile.close();
    }

    private static boolean checkAssetExists(Context ctx, String assetSubDir) {
        Resources r = ctx.getResources();
        return checkAssetDirExists(r, assetSubDir);
    }

    /**
     * Probes by opening and closing the asset, so it reports true only for paths that open as a
     * stream.
     */
    public static boolean hasAsset(Resources r, String fileInAsset) {
        AssetManager assets = r.getAssets();
        try {
            assets.open(fileInAsset).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static File getLaunchresApk() {
        return launchresApk;
    }

    /**
     * Deletes children depth first, then removes the directory only if it ended up empty; failed
     * deletes are not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.list().length == 0) {
                fileOrDirectory.delete();
            } else {
                for (String child : fileOrDirectory.list()) {
                    File temp = new File(fileOrDirectory, child);
                    deleteRecursive(temp);
                }
                if (fileOrDirectory.list().length == 0) {
                    fileOrDirectory.delete();
                }
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Recurses into every listed entry and returns false as soon as any listing throws
     * IOException; an entry that lists as empty counts as present.
     */
    private static boolean checkAssetDirExists(Resources resources, String assetSubDir) {
        try {
            AssetManager assets = resources.getAssets();
            String[] subFiles = assets.list(assetSubDir);
            if (subFiles.length > 0) {
                AppLog.logDebug("list exsit assets dir: " + assetSubDir);
                for (String sub : subFiles) {
                    // An empty assetSubDir is the asset root, so a child sub stays sub there,
                    // while under dex it becomes dex/sub.
                    boolean exsits = checkAssetDirExists(resources, !assetSubDir.isEmpty() ? assetSubDir + "/" + sub : sub);
                    if (!exsits) {
                        return false;
                    }
                    AppLog.logDebug("list exsit assets file: " + assetSubDir + "/" + sub);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static File getLibDir() {
        return libDir;
    }

    public static File getConfigDir() {
        return configDir;
    }

    public static File getAssetsDir() {
        return assetsDir;
    }

    private static File getAppDir() {
        return appDir;
    }
}
