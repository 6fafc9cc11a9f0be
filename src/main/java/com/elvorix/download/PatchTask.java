/*
 * Runs a queue of DownloadItem entries on a background thread and brings each local file up to
 * date, either by a full download or by fetching a binary patch and merging it through native
 * code. Items are taken from the head of the list and removed only after they succeed, so the
 * first failure stops the run and hands back the rest of the queue. Progress goes out as index,
 * bytes done and bytes total, and the final array reaches the ResultCallback.
 */
package com.elvorix.download;

import android.os.AsyncTask;

import com.elvorix.common.JamApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Patch task performed asynchronously
*/
public final class PatchTask extends AsyncTask<List, Long, Object[]> {

    private String queryUrl;
    private String baseUrl;
    private ResultCallback listener;
    private ProgressListener progressCallback;

    public static PatchTask empty() {
        return null;
    }

    public PatchTask(String queryUrl, String baseUrl, ResultCallback listener, ProgressListener callback) {
        this.baseUrl = baseUrl;
        this.queryUrl = queryUrl;
        this.listener = listener;
        this.progressCallback = callback;
    }

    protected final Object[] doInBackground(List... queue) {
        return processQueue(queue);
    }

    protected final void onProgressUpdate(Long... values) {
        reportProgress(values);
    }

    protected final void onPostExecute(Object[] o) {
        notifyResult(o);
    }

    /**
     * Only the first list argument is used, and it is changed in place. With three items where the
     * second fails, the result is {code, message, list of the last two}; full success gives {0,
     * null, null}.
     */
    private Object[] processQueue(List... queue) {
        List list = queue[0];
        Object[] result = new Object[3];
        long i = 0;
        while (list.size() > 0) {
            DownloadItem item = (DownloadItem) list.get(0);
            DownloadInfo info = processItem(Long.valueOf(i), item);
            if (info.code == 0) {
                i++;
                publishProgress(Long.valueOf(i), Long.valueOf(item.size), Long.valueOf(item.size));
                list.remove(0);
            } else {
                result[0] = Integer.valueOf(info.code);
                result[1] = info.message;
                result[2] = list;
                return result;
            }
        }
        result[0] = 0;
        result[1] = null;
        result[2] = null;
        return result;
    }

    // publishProgress is protected, so the downloader relays through here
    void relayProgress(Long[] progress) {
        publishProgress(progress);
    }

    public static boolean canSkip(Object[] result) {
        return false;
    }

    private void notifyResult(Object[] result) {
        // A null result or a missing listener drops the callback; result[0] is always an Integer
        // set by processQueue.
        if (result == null || this.listener == null) {
            return;
        }
        this.listener.onResult(((Integer) result[0]).intValue(), result);
    }

    private DownloadInfo processItem(Long progress, DownloadItem item) {
        DownloadInfo result = new DownloadInfo();
        // A missing local file or a negative fromVersion forces a full download; only items still
        // of type Unknow ask the server for a patch decision, and a failed query ends the item
        // with ERR_QUERY.
        if (!item.file.exists() || item.fromVersion < 0) {
            item.type = ItemType.Download;
        } else if (item.type == ItemType.Unknow) {
            try {
                queryPatchInfo(item);
            } catch (Exception e) {
                result.message = "query res version failed:" + e.toString();
                result.code = UpdateStatus.ERR_QUERY;
                AppLog.logException(e);
                return result;
            }
        }
        DownloadRequest request;
        if (item.type == ItemType.Patch) {
            request = item.toRequest();
        } else {
            request = item;
        }
        // A request that is already up to date skips the network and is reported complete at once.
        if (!request.isUpToDate(true)) {
            publishProgress(progress, 0L, request.size);
            DownloadResult r = MultiThreadDownloader.download(request, new MultiThreadDownloader(this, progress));
            if (r.status != 0) {
                result.message = r.message;
                result.code = UpdateStatus.ERR_DOWNLOAD;
                return result;
            }
        } else {
            publishProgress(progress, request.size, request.size);
        }
        AppLog.logDebug("download finish :" + request.url + " dest:" + request.file.getAbsolutePath());
        if (item.type == ItemType.Patch) {
            // The native library is loaded at most once per process, guarded by the static flag in
            // UpdateStatus.
            if (!UpdateStatus.libraryLoaded) {
                System.loadLibrary("jamain");
                UpdateStatus.libraryLoaded = true;
            }
            // The merge writes to a .tmp sibling, so the original stays in place until the result
            // passes its MD5 check.
            File dstFile = new File(item.file.getAbsolutePath() + ".tmp");
            // The native call gets one semicolon-separated string: a fixed flag prefix, then the
            // old file, the patch and the output path; any nonzero return counts as failure.
            if (JamApplication.file("-f;-d;-s;" + item.file.getAbsolutePath() + ";" + request.file.getAbsolutePath() + ";" + dstFile.getAbsolutePath()) != 0) {
                result.code = UpdateStatus.ERR_APPLY;
                result.message = "apply patch failed!";
                return result;
            } else {
                String actual = FileUtils.fileMd5(dstFile);
                // A null or empty expected MD5 skips verification, so the merged file is then
                // accepted unchecked.
                if (item.md5 != null && !item.md5.equals("") && !item.md5.equals(actual)) {
                    result.code = UpdateStatus.ERR_MD5;
                    result.message = "apply patch failed! missing md5 match needs:" + item.md5 + " got:" + actual;
                    return result;
                } else if (!item.file.delete() || !dstFile.renameTo(item.file)) {
                    result.code = UpdateStatus.ERR_RENAME;
                    result.message = "rename combined file failed!";
                    return result;
                } else {
                    request.file.delete();
                }
            }
        }
        result.code = 0;
        result.message = null;
        return result;
    }

    /**
     * For queryUrl q, name a b, fromVersion 3 and toVersion 5, the GET goes to
     * q?name=a+b&currentVersion=3&patchVersion=5, with 10-second connect and read timeouts.
     */
    private void queryPatchInfo(DownloadItem item) throws UnsupportedEncodingException, JSONException {
        int timeoutMs = 10000;
        AppLog.logDebug("start query patch info with:" + item.name);
        StringBuilder sb = new StringBuilder();
        sb.append(this.queryUrl).append("?name=").append(URLEncoder.encode(item.name, "UTF-8")).append("&currentVersion=").append(URLEncoder.encode("" + item.fromVersion, "UTF-8")).append("&patchVersion=").append(URLEncoder.encode("" + item.toVersion, "UTF-8"));
        String urlStr = sb.toString();
        AppLog.logDebug("start http get:" + urlStr + " with timeout:" + timeoutMs);
        String body = HttpRequest.get(urlStr).connectTimeout(timeoutMs).readTimeout(timeoutMs).body("UTF-8");
        JSONObject json = new JSONObject(body);
        // A method of 2 selects patching and fills the patch fields; any other value falls back to
        // a full download, and a missing key throws JSONException to processItem.
        if (json.getInt("method") == 2) {
            item.type = ItemType.Patch;
            item.patchMd5 = json.getString("md5");
            item.patchSize = json.getInt("size");
            item.patchUrl = this.baseUrl + "/logic/patches/" + item.toVersion + "/" + item.fromVersion + "/" + item.name + ".patch";
            item.patchFile = new File(item.file.getAbsolutePath() + ".patch");
            return;
        }
        item.type = ItemType.Download;
    }

    private void reportProgress(Long... progress) {
        // Arguments are forwarded as index, bytes done and bytes total, the order publishProgress
        // uses.
        if (this.progressCallback != null) {
            this.progressCallback.onProgress(progress[0], progress[1], progress[2]);
        }
    }
}
