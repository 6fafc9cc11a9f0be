/*
 * Downloads one URL into a file by splitting its byte range into blocks and running one
 * DownloadThread per block. download first calls createBlocks, which fetches the size from the
 * server if none is set, deletes any old file, presizes it and cuts the range into threadCount
 * blocks. It then starts the threads, which share a byte counter, a failed-block deque and a
 * finished counter through their DownloadTracker. The calling thread polls those counters every
 * 200 ms to report progress. Once all blocks are finished it checks for failures and the MD5
 * before returning a DownloadResult. As a listener, an instance relays progress to a PatchTask,
 * tagged with its task id.
 */
package com.elvorix.download;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MultiThreadDownloader implements ByteProgressListener {

    /**
     * Placed first in every array relayed to publisher.
     */
    private Long taskId;

    private PatchTask publisher;

    /**
     * Binds the PatchTask that receives relayed progress and the id placed at index 0 of each
     * relayed array.
     */
    MultiThreadDownloader(PatchTask publisher, Long taskId) {
        this.publisher = publisher;
        this.taskId = taskId;
    }

    public MultiThreadDownloader() {
    }

    /**
     * Turns a [downloaded, total] pair into [taskId, downloaded, total] and hands it to
     * publisher.relayProgress, so params must hold at least two entries. For example, params {500,
     * 2000} with taskId 7 relays {7, 500, 2000}.
     */
    @Override
    public final void onProgress(Long[] params) {
        Long[] mp = new Long[3];
        mp[0] = taskId;
        mp[1] = params[0];
        mp[2] = params[1];
        publisher.relayProgress(mp);
    }

    /**
     * Blocks the caller until every block thread has reported finishing. Any exception, including
     * one from createBlocks, is logged and returned as status -1 with its text in message;
     * otherwise the DownloadResult is returned as constructed.
     */
    public static DownloadResult download(final DownloadRequest item,
            ByteProgressListener progressListener) {
        DownloadResult result = new DownloadResult();

        try {
            List<DownloadBlock> blocks = createBlocks(item);

            // The count the shared finished counter must reach before polling stops.
            final int total = blocks.size();
            // Shared by all trackers: downloaded accumulates progress, exceptions collects blocks
            // that failed, and finished counts blocks that ended.
            final AtomicLong downloaded = new AtomicLong(0L);
            final ConcurrentLinkedDeque<DownloadBlock> exceptions = new ConcurrentLinkedDeque<DownloadBlock>();
            final AtomicInteger finished = new AtomicInteger(0);

            final long start = System.currentTimeMillis();

            int order = 0;
            for (final DownloadBlock block : blocks) {
                // Each block gets its own thread and its own tracker, but every tracker wraps the
                // same three shared objects.
                final DownloadThread downloadThread = new DownloadThread(block,
                        new DownloadTracker(downloaded, exceptions, block,
                                finished));
                // Threads are named DL-0, DL-1 and so on, in block order.
                downloadThread.setName("DL-" + order);
                downloadThread.start();
                order++;
            }

            // One array is reused for every callback. p[1] is read after createBlocks, so it holds
            // the size fetched from the server when the request had none.
            Long[] p = new Long[2];
            p[0] = 0L;
            p[1] = item.size;

            // Poll progress until every block thread has reported completion
            while (true) {
                // Sleeping first means even an instant download waits at least 200 ms and reports
                // progress at least once when a listener is set.
                Thread.sleep(200L);
                if (progressListener != null) {
                    p[0] = downloaded.get();
                    progressListener.onProgress(p);
                }

                // compareAndSet(total, total) leaves the counter unchanged and succeeds only when
                // it equals total, so it acts as an equality check. With 4 blocks, polling
                // continues until the fourth tracker has counted in.
                if (finished.compareAndSet(total, total)) {
                    AppLog.logDebug("MTDOWNLAOD Finish block job ...."
                            + item.file + " | " + item.url);
                    break;
                }
            }

            List<DownloadBlock> excpList = null;
            // Failed blocks are drained only to count them, so the message reports, for example, 2
            // of 4 blocks failed.
            if (!exceptions.isEmpty()) {
                excpList = new ArrayList<DownloadBlock>();
                while (!exceptions.isEmpty()) {
                    excpList.add(exceptions.pop());
                }
                throw new Exception("Download failed, " + excpList.size() + " of " + total
                        + " blocks failed:" + item.url);
            }

            // The MD5 check is skipped when no hash was given. The comparison is case-sensitive,
            // so the expected hash must use the same letter case that FileUtils.fileMd5 returns.
            if (item.md5!=null && !item.md5.equals("")) {
                String md5 = FileUtils.fileMd5(item.file);
                if (!item.md5.equals(md5)) {
                    throw new Exception("Download failed, md5 missing match:"
                            + item.url + " needs:" + item.md5 + " got:" + md5);
                }
            }
            
            
        } catch (Exception e) {
            AppLog.logException(e);
            result.status = -1;
            result.message = e.toString();
        }
        return result;
    }

    /**
     * Returns blocks covering the whole file, or null when the parent directory cannot be created.
     */
    private static List<DownloadBlock> createBlocks(DownloadRequest item)
            throws IOException {
        // A size of zero or less means unknown, so the length is taken from a GET response. That
        // response must be 200 with a positive Content-Length, and the result is written back into
        // item.size.
        if (item.size <= 0L) {
            String pathStr = item.url;
            HttpURLConnection conn = MultiThreadDownloader
                    .openConnection(pathStr);
            conn.setConnectTimeout(15000);
            conn.connect();
            if (conn.getResponseCode() != 200)
                throw new IOException("url that you conneted has error :"
                        + pathStr);
            // getContentLength returns -1 when the length is not known, which the next check
            // rejects.
            long length = conn.getContentLength();
            if (length <= 0)
                throw new IOException(
                        "the file that you download has a wrong size :"
                                + pathStr);
            item.size = length;
        }

        // An old file is deleted so the new one starts empty; if none existed, its parent
        // directories are created first.
        if (item.file.exists()) {
            item.file.setWritable(true);
            item.file.delete();
        } else {
            if (!item.file.getParentFile().exists()) {
                if (!item.file.getParentFile().mkdirs()) {
                    AppLog.logError("Can not create director:"
                            + item.file.getParentFile().getAbsolutePath());
                    return null;
                }
            }
        }

        item.file.getParentFile().setWritable(true);
        item.file.setWritable(true);

        /* Preallocate the target file and split it into one block per thread */
        final long fileLength = item.size;
        final int threadNums = item.threadCount;

        // setLength presizes the file to the full length, so every block range lies inside it
        // before any thread starts.
        RandomAccessFile randomFile = new RandomAccessFile(item.file, "rw");
        try {
            randomFile.setLength(fileLength);
        } finally {
            randomFile.close();
        }

        List<DownloadBlock> blocks = new ArrayList<DownloadBlock>();

        // Block size is the length divided by threadCount, rounded up. For 10 bytes and 3 threads
        // it is 4, giving blocks 0-3, 4-7 and 8-10: each end is the next start minus one, except
        // the last, which is clamped to the file length. A threadCount of zero throws
        // ArithmeticException here, which download turns into status -1.
        long blockSize = fileLength % threadNums == 0 ? fileLength / threadNums
                : fileLength / threadNums + 1;

        for (int i = 0; i < threadNums; i++) {
            final long startPos = i * blockSize;
            long endPos = startPos + blockSize;
            if (endPos >= fileLength)
                endPos = fileLength;
            else
                endPos = endPos - 1;

            DownloadBlock block = new DownloadBlock();
            block.file = item.file;
            block.url = item.url;
            block.startOffset = startPos;
            block.endOffset = endPos;
            blocks.add(block);

        }

        return blocks;
    }

    /**
     * Hands the whole list to one BatchDownloadTask that shares a single tracker.
     */
    private static void executeBlockTask(List<DownloadBlock> blocks,
            final DownloadTracker downloadTracker) {
        BatchDownloadTask task = new BatchDownloadTask(downloadTracker);
        task.execute(blocks);
    }

    /**
     * Builds a GET connection with browser-like headers and the URL itself as Referer, without
     * connecting, so callers can set timeouts before connect.
     */
    static HttpURLConnection openConnection(String strUrl) throws IOException {
        URL url = new URL(strUrl);

        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        connection.setRequestMethod("GET");
        connection
                .setRequestProperty(
                        "Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        connection.setRequestProperty("Accept-Language", "zh-CN");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Referer", strUrl);
        connection
                .setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
        connection.setRequestProperty("Connection", "Keep-Alive");
        return connection;
    }

    /**
     * Same size probe as in createBlocks: a 15 s connect timeout, status 200 required and a
     * positive Content-Length returned, otherwise IOException.
     */
    static long fetchContentLength(String strUrl) throws IOException {
        HttpURLConnection conn = MultiThreadDownloader
                .openConnection(strUrl);
        conn.setConnectTimeout(15000);
        conn.connect();
        if (conn.getResponseCode() != 200)
            throw new IOException("url that you conneted has error :" + strUrl);
        long length = conn.getContentLength();
        if (length <= 0)
            throw new IOException(
                    "the file that you download has a wrong size :" + strUrl);
        return length;
    }

}
