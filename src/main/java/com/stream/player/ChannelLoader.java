/*
 * Keeps a channel list cached in the app's private files directory and refreshes it from the
 * remote address held by SettingsManager. loadOnStart first parses the cached file and reports it,
 * or reports a first run. It then downloads the remote text, parses it with ChannelParser, and
 * only when its MD5 differs from the stored one writes it to disk, stores the new MD5 and reports
 * the update. forceUpdate does the same without comparing MD5s. Downloads and file access run on
 * the caller's thread, and each Callback method is invoked on that same thread.
 */
package com.stream.player;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 频道列表加载器
 * 启动时先读本地，如有远程地址且 MD5 不同则刷新
 */
public class ChannelLoader {

    private static final String TAG = "ChannelLoader";
    /**
     * Both the cache reader and the writer resolve this name under getFilesDir(), so text saved
     * from the remote source is what the next start parses.
     */
    private static final String LOCAL_FILE_NAME = "stream_channels.txt";

    /**
     * Passed to OkHttp with TimeUnit.MILLISECONDS: 15 s allowed between reads and 8 s to connect,
     * not limits for the whole transfer.
     */
    private static final int READ_TIMEOUT = 15000;
    private static final int CONNECT_TIMEOUT = 8000;
    // 文件大小上限：2MB
    private static final int MAX_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * One client is shared by all loaders so OkHttp can pool connections; redirects, including
     * http to https ones, are followed before the status is checked.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * For one loadOnStart call, onLocalLoaded or onFirstRun fires first, then at most one of
     * onRemoteUpdated or onRemoteFailed, or neither when no remote URL is set or the remote MD5 is
     * unchanged.
     */
    public interface Callback {
        void onLocalLoaded(List<Channel> channels);
        void onRemoteUpdated(List<Channel> channels);
        void onRemoteFailed(String reason);
        void onFirstRun();
    }

    private final Context context;
    private final SettingsManager settings;

    public ChannelLoader(Context context) {
        // Only the application context is kept, so holding a loader does not keep an Activity
        // alive.
        this.context  = context.getApplicationContext();
        this.settings = new SettingsManager(context);
    }

    // ── 启动入口 ──────────────────────────────────────────────

    public void loadOnStart(Callback callback) {
        // A null result (no file or a read error) and an empty parse result are both treated as a
        // first run.
        List<Channel> local = readLocalFile();
        if (local != null && !local.isEmpty()) {
            callback.onLocalLoaded(local);
        } else {
            callback.onFirstRun();
        }
        // Runs after the local result is delivered, so cached channels can be shown while the
        // download blocks.
        checkRemoteUpdate(callback);
    }

    // ── 手动强制刷新 ──────────────────────────────────────────

    public void forceUpdate(Callback callback) {
        // Unlike the startup check, the URL is not tested for emptiness here; a URL the request
        // builder rejects throws inside downloadRaw and comes back as the cannot-connect message.
        DownloadResult result = downloadRaw(settings.getRemoteUrl());
        if (result.content == null) {
            callback.onRemoteFailed(result.error);
            return;
        }
        List<Channel> channels = ChannelParser.parse(result.content,
                context.getString(R.string.group_default));
        if (channels.isEmpty()) {
            callback.onRemoteFailed(context.getString(R.string.error_invalid_format));
            return;
        }
        // There is no comparison with the stored MD5, so a manual refresh always rewrites the
        // cache and reports onRemoteUpdated, even when the content is unchanged.
        String md5 = md5(result.content);
        // The MD5 is recorded only after a successful write, so a failed save keeps the old hash
        // and the next startup check sees a difference and tries again.
        if (saveLocalFile(result.content)) settings.setLastMd5(md5);
        callback.onRemoteUpdated(channels);
    }

    // ── 内部：检查远程更新 ────────────────────────────────────

    private void checkRemoteUpdate(Callback callback) {
        String url = settings.getRemoteUrl();
        // With no remote address configured the method returns without any callback, leaving only
        // the local result.
        if (url == null || url.isEmpty()) return;

        DownloadResult result = downloadRaw(url);

        // content is null exactly for results built by DownloadResult.failure, and error then
        // holds a localized message.
        if (result.content == null) {
            Log.w(TAG, "远程下载失败：" + result.error);
            callback.onRemoteFailed(result.error);
            return;
        }

        List<Channel> channels = ChannelParser.parse(result.content,
                context.getString(R.string.group_default));
        // A download that parses to no channels is rejected before hashing, so the cache and
        // stored MD5 keep the last usable list.
        if (channels.isEmpty()) {
            Log.w(TAG, "远程文件格式有误");
            callback.onRemoteFailed(context.getString(R.string.error_remote_invalid));
            return;
        }

        String newMd5  = md5(result.content);
        String lastMd5 = settings.getLastMd5();

        // Equal hashes mean the cache already holds this text, so nothing is written and no
        // callback fires.
        if (newMd5.equals(lastMd5)) {
            Log.i(TAG, "远程文件无更新");
            return;
        }

        Log.i(TAG, "检测到远程更新，正在刷新");
        if (saveLocalFile(result.content)) settings.setLastMd5(newMd5);
        callback.onRemoteUpdated(channels);
    }

    // ── 内部：读本地文件 ──────────────────────────────────────

    private List<Channel> readLocalFile() {
        try {
            // Rebuilds the whole file with each line followed by \n, so CRLF files are normalized;
            // a missing file returns null without logging.
            File file = new File(context.getFilesDir(), LOCAL_FILE_NAME);
            if (!file.exists()) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            return ChannelParser.parse(sb.toString(),
                    context.getString(R.string.group_default));
        } catch (Exception e) {
            // Any I/O or decoding error is logged and mapped to null, which loadOnStart treats
            // like a first run.
            Log.e(TAG, "读取本地文件失败: " + e.getMessage());
            return null;
        }
    }

    // ── 内部：保存本地文件 ────────────────────────────────────

    private boolean saveLocalFile(String content) {
        try {
            // Opening the stream replaces any existing cache file; the text is written unchanged
            // as UTF-8.
            File file = new File(context.getFilesDir(), LOCAL_FILE_NAME);
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8")) {
                writer.write(content);
            }
            Log.i(TAG, "本地文件已保存");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存本地文件失败: " + e.getMessage());
            return false;
        }
    }

    // ── 内部：原始下载，带 2MB 大小上限 ──────────────────────

    /**
     * 下载远程文件，跟随重定向，下载内容不超过 2MB
     */
    private DownloadResult downloadRaw(String urlStr) {
        // execute() blocks until the response headers arrive; try-with-resources closes the
        // Response and releases its connection on every return path.
        try (Response response = HTTP_CLIENT.newCall(new Request.Builder()
                .url(urlStr)
                .get()
                .build()).execute()) {

            // Any non-2xx status after redirects becomes a failure whose message includes the
            // code, e.g. 404.
            if (!response.isSuccessful()) {
                return DownloadResult.failure(
                        context.getString(R.string.error_server_error, response.code()));
            }

            ResponseBody body = response.body();
            if (body == null) {
                return DownloadResult.failure(context.getString(R.string.error_empty_content));
            }

            // 先通过 Content-Length 头判断大小
            long contentLength = body.contentLength();
            // contentLength() is -1 when the server declares no length, so this early rejection
            // only covers declared sizes; e.g. 3145728 bytes formats as "3.0".
            if (contentLength > MAX_FILE_SIZE) {
                String sizeStr = String.format("%.1f", contentLength / 1024.0 / 1024.0);
                Log.w(TAG, "文件过大，Content-Length=" + contentLength);
                return DownloadResult.failure(context.getString(R.string.error_file_too_large, sizeStr));
            }

            // 边读边计数，超过上限即中断
            StringBuilder sb = new StringBuilder();
            // Counts UTF-8 bytes of each decoded line plus one for the \n it is rebuilt with, so a
            // CRLF file counts one byte fewer per line than it sends; e.g. the line "abc" adds 4,
            // and reading stops with a failure once the sum passes 2097152.
            int totalBytes = 0;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(body.byteStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    totalBytes += line.getBytes("UTF-8").length + 1;
                    if (totalBytes > MAX_FILE_SIZE) {
                        Log.w(TAG, "下载中途超过 2MB，已中断");
                        return DownloadResult.failure(context.getString(R.string.error_file_exceeds_limit));
                    }
                    sb.append(line).append("\n");
                }
            }

            // An empty body still succeeds with "", which both callers then reject because it
            // parses to no channels.
            return DownloadResult.success(sb.toString());

        } catch (Exception e) {
            // Every exception, including timeouts, unknown hosts and rejected URLs, collapses into
            // the single cannot-connect message; the detail goes only to the log.
            Log.w(TAG, "下载失败: " + e.getMessage());
            return DownloadResult.failure(context.getString(R.string.error_cannot_connect));
        }
    }

    // ── 工具：序列化频道为字符串 ──────────────────────────────

    public static String serialize(List<Channel> channels) {
        // Writes the TXT layout parseTxt reads: a "group,#genre#" line whenever the group differs
        // from the previous channel's, then one "name,url" line per URL. Groups that are not
        // contiguous get a repeated header, which parseTxt merges back by group and name. Only
        // name, group and urls are written; userAgent and headers are not.
        StringBuilder sb = new StringBuilder();
        String lastGroup = null;
        for (Channel ch : channels) {
            if (!ch.group.equals(lastGroup)) {
                sb.append(ch.group).append(",#genre#\n");
                lastGroup = ch.group;
            }
            for (String url : ch.urls) {
                sb.append(ch.name).append(",").append(url).append("\n");
            }
        }
        return sb.toString();
    }

    // ── 工具：MD5 ────────────────────────────────────────────

    public static String md5(String content) {
        try {
            // Produces 32 lowercase hex characters; %02x prints a byte in its unsigned two-digit
            // form, e.g. -1 becomes "ff".
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(content.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable the result is the decimal String.hashCode instead of
            // hex, compared against the stored value the same way.
            return String.valueOf(content.hashCode());
        }
    }

    // ── 内部数据类 ────────────────────────────────────────────

    private static class DownloadResult {
        /**
         * Exactly one of content and error is non-null when built through success or failure;
         * callers test content == null to detect failure.
         */
        final String content;
        final String error;
        DownloadResult(String content, String error) {
            this.content = content;
            this.error   = error;
        }
        static DownloadResult success(String content) {
            return new DownloadResult(content, null);
        }
        static DownloadResult failure(String error) {
            return new DownloadResult(null, error);
        }
    }
}
