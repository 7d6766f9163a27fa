/*
 * Runs on the IntentService worker thread to launch MainActivity after boot once conditions
 * settle. It first polls once per second, up to 30 times, for an interface that is up, not
 * loopback and holds a non-loopback IPv4 address, and it launches at once on timeout. The ordinary
 * path then launches directly. The system-app path waits until the HOME activity's package has
 * been the top task on three consecutive polls, giving up after 120 polls. Every launch goes
 * through startMainActivity, which also clears the boot time that BootReceiver stored.
 */
package com.stream.player;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

/**
 * 开机自启服务（IntentService）。
 * <p>
 * 先等待有效网络接口（IP 可达），最多 30 秒，超时则直接启动。
 * <p>
 * <b>系统应用路径</b>：
 * <ol>
 *   <li>轮询 ActivityManager，等到 Launcher 在前台维持 3 秒，再启动 Stream Player</li>
 *   <li>120 秒内 Launcher 未稳定则自动降级直接启动</li>
 * </ol>
 * <b>普通应用路径</b>：网络就绪后直接启动。
 */
public class BootStartupService extends IntentService {

    private static final String TAG = "BootStartupService";

    public static final String EXTRA_IS_SYSTEM_APP = "is_system_app";

    /** 最多等待网络就绪的秒数 */
    private static final int MAX_NETWORK_WAIT_SECONDS = 30;

    /** 最多等待 Launcher 就绪的秒数（之后降级直接启动） */
    private static final int MAX_LAUNCHER_WAIT_SECONDS = 120;

    /** 轮询间隔，毫秒 */
    private static final int POLL_INTERVAL_MS = 1000;

    /** Launcher 需要稳定在前台的最少连续次数（秒） */
    private static final int STABLE_COUNT_REQUIRED = 3;

    public BootStartupService() {
        super("BootStartupService");
        // With redelivery off, the boot intent is not delivered again if the process dies during
        // the wait.
        setIntentRedelivery(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is treated as the ordinary path.
        boolean isSystemApp = intent != null
                && intent.getBooleanExtra(EXTRA_IS_SYSTEM_APP, false);

        // ── 第一步：等待网络接口就绪（普通/系统应用均执行） ──────────────
        if (!waitForNetwork()) {
            Log.w(TAG, "等待网络超时（" + MAX_NETWORK_WAIT_SECONDS + "s），降级直接启动");
            startMainActivity();
            return;
        }
        Log.i(TAG, "网络已就绪");

        // ── 第二步：普通应用直接启动，系统应用等待 Launcher ──────────────
        if (!isSystemApp) {
            Log.i(TAG, "普通应用：网络就绪，直接启动 MainActivity");
            startMainActivity();
        } else {
            waitForLauncherAndStart();
        }
    }

    /**
     * 轮询网络接口，直到存在已启用的非回环 IPv4 地址，或超时（{@link #MAX_NETWORK_WAIT_SECONDS}秒）。
     *
     * @return true = 网络可达，false = 超时或被中断
     */
    private boolean waitForNetwork() {
        // At most 30 checks with a 1 s sleep after each failed one, so roughly 30 s plus check
        // time; the last failing check still sleeps before false is returned.
        for (int count = 0; count < MAX_NETWORK_WAIT_SECONDS; count++) {
            if (isNetworkReallyReady()) return true;
            Log.d(TAG, "等待网络就绪，第 " + (count + 1) + " 次");
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the interrupt counts as a timeout, so
                // onHandleIntent launches directly.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * 验证网络是否可达：检查是否存在已启用的非回环网络接口，且持有有效 IPv4 地址。
     */
    private boolean isNetworkReallyReady() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return false;

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // Down and loopback interfaces are skipped. The first non-loopback IPv4 address on
                // any remaining interface is enough, so IPv6-only interfaces never count.
                if (!ni.isUp() || ni.isLoopback()) continue;

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        Log.d(TAG, "检测到有效 IP: " + addr.getHostAddress());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading interfaces counts as not ready for this poll, and the
            // caller simply tries again.
            Log.w(TAG, "读取网络接口状态失败: " + e.getMessage());
        }
        return false;
    }

    /**
     * 轮询 ActivityManager，等待 Launcher/HOME 连续前台 {@link #STABLE_COUNT_REQUIRED} 秒后启动。
     * <p>
     * {@link #MAX_LAUNCHER_WAIT_SECONDS} 秒内未稳定则自动降级执行 {@link #startMainActivity()}。
     */
    private void waitForLauncherAndStart() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String launcherPkg = getLauncherPackage();

        // getLauncherPackage returns an empty string when no HOME activity resolves, so the
        // launcher wait is skipped.
        if (launcherPkg.isEmpty()) {
            Log.w(TAG, "无法获取 Launcher 包名，直接启动");
            startMainActivity();
            return;
        }

        Log.i(TAG, "等待桌面稳定，Launcher=" + launcherPkg);

        int stableCount = 0;
        int totalWait = 0;

        while (!Thread.currentThread().isInterrupted()) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                String topPkg = tasks.get(0).topActivity.getPackageName();
                Log.d(TAG, "当前前台: " + topPkg + "，稳定计数: " + stableCount);

                // Any other top package resets the count, so the hits must be consecutive, while a
                // poll with no task list leaves it unchanged. Example: launcher, launcher, other,
                // launcher, launcher, launcher launches on the sixth poll.
                if (topPkg.equals(launcherPkg)) {
                    if (++stableCount >= STABLE_COUNT_REQUIRED) {
                        Log.i(TAG, "桌面已稳定 " + STABLE_COUNT_REQUIRED + " 秒，启动 Stream Player");
                        startMainActivity();
                        return;
                    }
                } else {
                    stableCount = 0;
                }
            }

            // totalWait counts polls rather than measured time, whether or not tasks were
            // returned, so the limit is 120 polls with 1 s sleeps between them.
            if (++totalWait >= MAX_LAUNCHER_WAIT_SECONDS) {
                Log.w(TAG, "等待桌面超时（" + MAX_LAUNCHER_WAIT_SECONDS + "s），降级直接启动");
                startMainActivity();
                return;
            }

            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // After the flag is set again, the while condition ends the loop, so an interrupt
                // returns without launching anything.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void startMainActivity() {
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launch);
            // 启动成功后清除标记，下次开机不会被 60 秒重复广播保护拦截
            getSharedPreferences(BootReceiver.PREF_NAME, MODE_PRIVATE).edit()
                    .remove(BootReceiver.KEY_LAST_BOOT_TIME).apply();
        } catch (Exception e) {
            // Nothing is cleared when startActivity throws, so the stored boot time still blocks
            // repeats within 60 s.
            Log.w(TAG, "开机自启失败: " + e.getMessage());
        }
    }

    private String getLauncherPackage() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY restricts the HOME lookup to activities that accept the default
        // category.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.packageName;
        }
        return "";
    }
}
