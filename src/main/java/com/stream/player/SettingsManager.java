/*
 * Wraps one private SharedPreferences file that keeps the app's settings: the remote list URL, two
 * stored MD5 strings, the last channel and its group, boot startup, a channel index per URL and a
 * resize mode. Each getter returns a default when its key is absent. Each setter writes with
 * apply, which updates the in-memory values at once and writes to disk in the background, so a
 * read right after a write already sees the new value.
 */
package com.stream.player;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    private static final String PREFS_NAME = "stream_settings";
    private static final String KEY_REMOTE_URL = "remote_url";
    private static final String KEY_LAST_MD5 = "last_md5";
    private static final String KEY_DONATE_MD5 = "donate_md5";
    /**
     * Returned by getRemoteUrl until a URL has been saved.
     */
    public static final String DEFAULT_REMOTE_URL = "https://player.example/demo.txt";

    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        // The application context is used, so the manager keeps no reference to an Activity that
        // was passed in.
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getRemoteUrl() {
        return prefs.getString(KEY_REMOTE_URL, DEFAULT_REMOTE_URL);
    }

    public void setRemoteUrl(String url) {
        prefs.edit().putString(KEY_REMOTE_URL, url).apply();
    }

    public String getLastMd5() {
        return prefs.getString(KEY_LAST_MD5, "");
    }

    public void setLastMd5(String md5) {
        prefs.edit().putString(KEY_LAST_MD5, md5).apply();
    }

    // ===== 打赏相关 =====

    public String getDonateMd5() {
        return prefs.getString(KEY_DONATE_MD5, "");
    }

    public void setDonateMd5(String md5) {
        prefs.edit().putString(KEY_DONATE_MD5, md5).apply();
    }

    public boolean isFirstRun() {
        // True until setLastMd5 stores a non-empty value, because an absent key reads back as an
        // empty string.
        return getLastMd5().isEmpty();
    }

    // ===== 上次频道记忆 =====

    private static final String KEY_LAST_CHANNEL = "last_channel_name";
    private static final String KEY_LAST_GROUP = "last_channel_group";

    public void saveLastChannel(String channelName, String groupName) {
        // Both keys go through one editor and are applied together, so the name and the group are
        // stored as a pair.
        prefs.edit()
                .putString(KEY_LAST_CHANNEL, channelName)
                .putString(KEY_LAST_GROUP, groupName)
                .apply();
    }

    public String getLastChannelName() {
        return prefs.getString(KEY_LAST_CHANNEL, "");
    }

    public String getLastChannelGroup() {
        return prefs.getString(KEY_LAST_GROUP, "");
    }

    public boolean hasLastChannel() {
        // Only the name is checked; a saved name with an empty group still counts as a last
        // channel.
        return !getLastChannelName().isEmpty();
    }

    // ===== 开机自启 =====

    private static final String KEY_BOOT_STARTUP = "boot_startup";

    public boolean isBootStartup() {
        return prefs.getBoolean(KEY_BOOT_STARTUP, false);
    }

    public void setBootStartup(boolean enabled) {
        prefs.edit().putBoolean(KEY_BOOT_STARTUP, enabled).apply();
    }

    // ===== URL 播放记忆（每个 URL 独立的频道索引） =====

    private static final String KEY_URL_INDEX_PREFIX = "url_index_";

    public void saveUrlIndex(String url, int index) {
        // The key is the prefix followed by the whole URL, so each URL keeps its own index; a URL
        // with no saved index reads back as 0.
        prefs.edit().putInt(KEY_URL_INDEX_PREFIX + url, index).apply();
    }

    public int getUrlIndex(String url) {
        return prefs.getInt(KEY_URL_INDEX_PREFIX + url, 0);
    }

    // ===== 画面缩放模式 =====

    private static final String KEY_RESIZE_MODE = "resize_mode";

    public int getResizeMode() {
        // Returns 0 when no mode has been saved; the stored int is returned unchanged.
        return prefs.getInt(KEY_RESIZE_MODE, 0);
    }

    public void setResizeMode(int mode) {
        prefs.edit().putInt(KEY_RESIZE_MODE, mode).apply();
    }
}
