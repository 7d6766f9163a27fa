/*
 * Reacts to the boot-completed broadcast by starting BootStartupService, but only when the
 * boot-startup setting is on. For apps carrying the system flag, it first drops a repeat broadcast
 * that arrives within 60 seconds of the time stored in the "boot" preferences, then stores the
 * current time. BootStartupService removes that stored time after it launches MainActivity. If the
 * service cannot be started, MainActivity is launched directly instead.
 */
package com.stream.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 开机自启接收器。
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    /** 专用 SharedPreferences */
    static final String PREF_NAME = "boot";
    static final String KEY_LAST_BOOT_TIME = "last_boot_time";

    /** 60 秒内视为重复广播 */
    private static final long DUPLICATE_THRESHOLD_MS = 60_000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        // 检查开机启动开关，关闭时直接返回
        SettingsManager settings = new SettingsManager(context);
        if (!settings.isBootStartup()) return;

        // 检测是否为系统应用
        boolean isSystem;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            // FLAG_SYSTEM decides both whether the duplicate guard runs and which path the service
            // takes; a failed lookup falls back to the ordinary path.
            isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "获取 ApplicationInfo 失败: " + e.getMessage());
            isSystem = false;
        }

        if (isSystem) {
            // 60 秒内重复广播防护
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            long lastBootTime = prefs.getLong(KEY_LAST_BOOT_TIME, 0);
            long now = System.currentTimeMillis();

            // A stored 0 means no earlier boot was recorded. Example: stored 1,000,000 ms and now
            // 1,045,000 ms give 45,000 < 60,000, so the broadcast is ignored; at 1,070,000 ms it
            // proceeds and overwrites the stored time.
            if (lastBootTime != 0 && now - lastBootTime < DUPLICATE_THRESHOLD_MS) {
                Log.i(TAG, "60 秒内重复收到 BOOT_COMPLETED，忽略");
                return;
            }

            // 记录本次开机时间，启动成功后清除
            prefs.edit().putLong(KEY_LAST_BOOT_TIME, now).apply();
        }

        Intent bootService = new Intent(context, BootStartupService.class);
        bootService.putExtra(BootStartupService.EXTRA_IS_SYSTEM_APP, isSystem);
        try {
            context.startService(bootService);
            Log.i(TAG, isSystem ? "系统应用：已启动 BootStartupService"
                                : "普通应用：已启动 BootStartupService");
        } catch (IllegalStateException e) {
            // startService throws IllegalStateException when the platform refuses a background
            // service start, so the activity is launched here without waiting for network or
            // launcher.
            Log.w(TAG, "startService 被拦截，降级直接启动: " + e.getMessage());
            launchMainActivity(context);
        }
    }

    private void launchMainActivity(Context context) {
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.w(TAG, "启动失败: " + e.getMessage());
        }
    }
}
