/*
 * Drives MainActivity's settings menu and the boot-start path under Robolectric. A menu item is
 * reached by MENU, a number of DPAD_DOWN presses and DPAD_CENTER, and each change is checked both
 * in SettingsManager, which shares the test application with the activity, and in the activity's
 * settingItems texts. The boot tests send ACTION_BOOT_COMPLETED and take the service start that
 * BootReceiver queued on the shadow application. They then run BootStartupService themselves and
 * poll for the intent that starts MainActivity. The system-app case also edits the "boot"
 * preferences and fakes the top running task.
 */
package com.stream.player;

import static com.stream.player.AppDriver.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsManager settings = new SettingsManager(app);

    /**
     * Opens the menu and confirms the item at this zero-based index; the tests use 1 for boot
     * start, 2 for picture mode, 4 for device info and 5 for about.
     */
    private void runSetting(MainActivity activity, int item) {
        key(activity, KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < item; i++) key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * Reads the most recently created AlertDialog, so it has to be called right after the action
     * that opened the dialog.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void settingsToggleBootStartAndPictureModeAndShowDeviceInfoAndAbout() {
        MainActivity activity = AppDriver.start();
        // This is the activity's own list, so later assertions see the texts the menu rewrites in
        // place.
        List<String> items = AppDriver.field(activity, "settingItems");
        // Boot start is off at first, so one press turns it on; the menu stays on the same item,
        // so the next DPAD_CENTER turns it off again.
        runSetting(activity, 1);
        assertTrue(settings.isBootStartup());
        assertEquals(activity.getString(R.string.boot_startup_on), items.get(1));
        assertEquals(activity.getString(R.string.boot_startup_enabled), ShadowToast.getTextOfLatestToast());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(settings.isBootStartup());
        assertEquals(activity.getString(R.string.boot_startup_off), items.get(1));

        // One DPAD_DOWN moves to item 2; the first press gives zoom and the second gives fill,
        // which is stored as 2.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        StyledPlayerView view = activity.findViewById(R.id.player_view);
        assertEquals(activity.getString(R.string.resize_zoom), items.get(2));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(activity.getString(R.string.resize_fill), items.get(2));
        assertEquals(2, settings.getResizeMode());
        // MENU closes the menu; a fresh activity then reads mode 2 back from settings and shows
        // FILL, so the choice persists.
        key(activity, KeyEvent.KEYCODE_MENU);
        MainActivity next = AppDriver.start();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL,
                ((StyledPlayerView) next.findViewById(R.id.player_view)).getResizeMode());

        // The first activity is driven again: item 4 must show the model, manufacturer, SDK level
        // and processor count, and item 5 the version name.
        runSetting(activity, 4);
        String info = dialogMessage();
        assertTrue(info, info.contains(Build.MODEL) && info.contains(Build.MANUFACTURER)
                && info.contains("SDK " + Build.VERSION.SDK_INT)
                && info.contains(String.valueOf(Runtime.getRuntime().availableProcessors())));
        runSetting(activity, 5);
        assertTrue(dialogMessage().contains("1.0.6"));
    }

    /**
     * BootReceiver gets the broadcast only once the main looper idles. getNextStartedService
     * removes the queued start and returns it, or null when nothing was started, so each call sees
     * only its own broadcast.
     */
    private Intent bootAndNextService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Only peeks, so the start intent stays queued; AppDriver.run(50) is called between checks,
     * and after ms of wall-clock time the method fails with an AssertionError.
     */
    private void waitForStartedActivity(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).peekNextStartedActivity();
            if (started != null) {
                assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
                return;
            }
            AppDriver.run(50);
        }
        throw new AssertionError("MainActivity not started");
    }

    @Test
    public void bootBroadcastStartsTheServiceWhichStartsMainActivity() {
        // Boot start is off by default, so the broadcast starts no service.
        assertNull(bootAndNextService());
        settings.setBootStartup(true);
        Intent service = bootAndNextService();
        assertEquals(BootStartupService.class.getName(), service.getComponent().getClassName());
        // The default of true makes this pass only if the extra is present and false for a
        // non-system app.
        assertFalse(service.getBooleanExtra(BootStartupService.EXTRA_IS_SYSTEM_APP, true));

        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(BootStartupService.class, service).create().startCommand(0, 1);
        waitForStartedActivity(5000);
    }

    @Test
    public void systemAppDropsARepeatWithinAMinuteAndWaitsForTheLauncher() throws Exception {
        settings.setBootStartup(true);
        // Setting FLAG_SYSTEM on the package makes the receiver send the system-app extra as true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        Intent service = bootAndNextService();
        assertTrue(service.getBooleanExtra(BootStartupService.EXTRA_IS_SYSTEM_APP, false));
        // The first broadcast stored last_boot_time, so a second one right after is dropped;
        // backdating it by 61 s, just over a minute, lets the next broadcast through.
        assertNull(bootAndNextService());
        app.getSharedPreferences("boot", 0).edit()
                .putLong("last_boot_time", System.currentTimeMillis() - 61_000).commit();
        assertTrue(bootAndNextService() != null);

        // Registers a home activity in the launcher package so that the service can resolve which
        // package is the launcher; top() then sets which package is in front.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(homeIntent, home);
        top("com.example.launcher");
        Robolectric.buildService(BootStartupService.class, service).create().startCommand(0, 1);
        // Polls about 1 s apart: launcher, launcher, other, other (the count starts again), then
        // three launcher polls in a row start MainActivity.
        Thread.sleep(1500);
        top("com.example.other");
        Thread.sleep(2000);
        top("com.example.launcher");
        Thread.sleep(1700);
        // About 5.2 s after the start, the launcher count has restarted and has not yet reached
        // three, so nothing has started.
        assertNull(shadowOf(app).peekNextStartedActivity());
        waitForStartedActivity(3000);
        AppDriver.run(100);
        // Once MainActivity is started, last_boot_time is reset to 0.
        assertEquals(0, app.getSharedPreferences("boot", 0).getLong("last_boot_time", 0));
    }

    /**
     * Replaces the whole task list with one task whose top activity belongs to pkg.
     */
    private void top(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, "Top");
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void refusedServiceStartOpensMainActivityAtOnce() {
        settings.setBootStartup(true);
        // startService throws here, as Android does when an app may not start a service from the
        // background. The receiver must then start MainActivity itself, so a 100 ms wait is
        // enough.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        };
        new BootReceiver().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForStartedActivity(100);
    }
}
