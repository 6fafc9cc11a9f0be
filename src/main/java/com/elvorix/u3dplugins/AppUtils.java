/*
 * Static helpers for the Unity side of the app. init stores the activity and its AssetManager; the
 * other methods read and list APK assets, query memory, GPU, storage and battery, push an image
 * into the media store, lower or restore the system screen brightness, and convert between flat
 * JSON objects and maps. All state is static and shared, so init must run before any method that
 * touches activity or assetManager. Most failures are caught and logged under the "Unity" tag, and
 * the method returns null, false or a partial result instead of throwing.
 */
package com.elvorix.u3dplugins;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AppUtils
{
    /**
     * Brightness mode saved by setScreenBrightness(false) and written back on recover.
     */
    static int curScreenBrightnessMode;
    /**
     * Saved system brightness. -1 means nothing is saved: adjustment may then run once, and
     * recover does nothing.
     */
    static int curScreenBrightness = -1;

    static UnityPlayerActivity activity;
    static AssetManager assetManager;

    /**
     * Must run before the asset, memory, battery, media and brightness helpers, because they
     * dereference these statics. It always returns true.
     */
    public static boolean init(UnityPlayerActivity act)
    {
        activity = act;
        assetManager = act.getAssets();

        return true;
    }

    /**
     * Each log helper writes under the tag "Unity" with a "Native : " prefix.
     */
    public static void logE(String msg)
    {
        Log.e("Unity", "Native : " + msg);
    }
    
    public static void logD(String msg)
    {
        Log.d("Unity", "Native : " + msg);
    }

    public static void logW(String msg)
    {
        Log.w("Unity", "Native : " + msg);
    }
    
    /**
     * Returns the path of the installed APK file itself, not a directory.
     */
    public static String dataPath()
    {
        return activity.getApplication().getPackageCodePath();
    }

    public static String streamingAssetsPath()
    {
        return "jar:file://" + activity.getApplication().getPackageCodePath() + "!/assets";
    }

    /**
     * Reads one asset from the APK into a new array. It returns null and logs on any failure,
     * including a missing asset.
     */
    public static byte[] loadFromStreamingAssets(String path)
    {
        try {
            InputStream is = assetManager.open(path);
            // The buffer is sized from available(), so the result holds exactly that many bytes.
            // readFully throws EOFException, caught below, if the stream ends sooner.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            is.close();

            return buffer;
        } catch (Exception e) {
            logE(e.toString());
            return null;
        }
    }

    /**
     * Returns the names directly under an asset directory, or logs and returns null if list
     * throws.
     */
    public static String[] listInStreamingAssets(String path)
    {
        try {
            return assetManager.list(path);
        } catch (Exception e) {
            logE(e.toString());
            return null;
        }
    }

    /**
     * Probes by opening and closing the asset. Any exception, not only a missing file, yields
     * false, and nothing is logged.
     */
    public static boolean existInStreamingAssets(String path)
    {
        try {
            InputStream is = assetManager.open(path);
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers the image file at path with the media store under its file name, then broadcasts a
     * media-scan request for the same file URI.
     */
    public static void flushPhotoAlbum(String path)
    {
        File file = new File(path);

        try {
            MediaStore.Images.Media.insertImage(activity.getBaseContext()
                    .getContentResolver(), file.getAbsolutePath(), file.getName(),
                    null);
        } catch (FileNotFoundException e) {
            // A failed insert is only printed; the scan broadcast and the log below still run.
            e.printStackTrace();
        }

        activity.getBaseContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .parse("file://" + path)));

        logD("Saving img:" + path + " file:" + file.getName());
    }

    /**
     * Heap currently reserved by this process's runtime, not device memory.
     */
    public static long getAppMemory()
    {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Each call reads a fresh ActivityManager.MemoryInfo snapshot; the total here and the
     * available amount below are not cached.
     */
    public static long getTotalMemory()
    {
        ActivityManager am = (ActivityManager) activity
                .getSystemService(UnityPlayerActivity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        return mi.totalMem;
    }

    public static long getAvailMemory()
    {
        ActivityManager am = (ActivityManager) activity
                .getSystemService(UnityPlayerActivity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        return mi.availMem;
    }

    /**
     * reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16, so
     * 0x00030000 means ES 3.0.
     */
    public static int getGLESVersion()
    {
        ActivityManager am = (ActivityManager) activity
                .getSystemService(UnityPlayerActivity.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();

        return info.reqGlEsVersion;
    }

    /**
     * Before Gingerbread no query is made and Long.MAX_VALUE is returned. Otherwise the data
     * directory is measured when external storage is emulated, and the external storage directory
     * when it is not.
     */
    public static long getStorageAvailaleSize()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            File path = Environment.isExternalStorageEmulated() ? Environment
                    .getDataDirectory() : Environment
                    .getExternalStorageDirectory();

            return path.getFreeSpace();
        }

        return Long.MAX_VALUE;
    }

    /**
     * Registering a null receiver returns the last sticky battery intent without subscribing. The
     * level extra, defaulting to 0, is divided by 100, so 57 gives 0.57.
     */
    public static float getBatteryLevel()
    {
        Intent batteryIntent = activity.getApplicationContext()
                .registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return (float) (level / 100.0);
    }

    /**
     * With recover false, saves the current brightness and mode once, switches automatic mode to
     * manual and sets brightness to 1. With recover true, restores the saved pair and clears the
     * save. Repeated adjust calls are ignored, so the first saved value is kept. Settings errors,
     * such as a missing write permission, are only logged.
     */
    public static void setScreenBrightness(boolean recover)
    {
        try {

            logD("setScreenBrightness:" + recover);

            if (recover) // recover
            {
                if (curScreenBrightness < 0)
                    return;
                int cur_sb = curScreenBrightness;
                // Cleared before writing, so a restore that throws does not leave a saved value
                // that would block the next adjustment.
                curScreenBrightness = -1;
                Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, cur_sb);
                Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        curScreenBrightnessMode);
            } else // adjustment
            {
                if (curScreenBrightness != -1)
                    return;
                curScreenBrightness = Settings.System.getInt(
                        activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
                curScreenBrightnessMode = Settings.System.getInt(
                        activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);

                // Automatic mode is switched off so that the fixed value written below is the one
                // applied.
                if (curScreenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }

                Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);
            }
        } catch (Exception e) {
            logD("setScreenBrightness:" + e.toString());
        }
    }

    /**
     * Builds a JSON object from alternating key and value arguments: ("type", "a", "icon", 3)
     * gives {"type":"a","icon":3}. The loop stops at length - 1, so a trailing unpaired argument
     * is skipped. A non-String key throws ClassCastException, which this catch does not handle.
     */
    public static String wrapToJson(Object... params)
    {
        JSONStringer js = new JSONStringer();

        try {
            js.object();

            for (int i = 0; i < params.length - 1; i += 2) {
                String key = (String) params[i];
                js.key(key).value(params[i + 1]);
            }

            js.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            logE(e.toString());
        }
        
        logD("tojson:"+js.toString());

        return js.toString();
    }

    /**
     * Copies the top-level keys of a JSON object into a map; nested objects and arrays stay as
     * JSONObject or JSONArray values. On a JSONException the keys copied so far are returned, and
     * none if parsing itself failed.
     */
    public static HashMap<String, Object> jsonToMap(String jsonStr)
    {
        HashMap<String, Object> eventMap = new HashMap<String, Object>();

        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> iter = json.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                eventMap.put(key, json.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventMap;
    }
}
