/*
 * Tests MainActivity's update check and its donate image against a MockWebServer on HTTPS port
 * 443. setUp builds a TLS context from the PKCS12 key store and binds the server to the address
 * that player.example resolves to. Its dispatcher answers /version.json with whatever the version
 * field holds and /images/donate.png with the donate bytes, counting those requests. checkUpdate
 * swaps in an answer, picks the check-update menu item and returns the new dialog. The tests
 * follow that dialog to the DownloadManager request, the install intent and the download receiver.
 * The donate test starts the activity three times and checks the saved file and the stored MD5
 * each time.
 */
package com.stream.player;

import static com.stream.player.AppDriver.key;
import static com.stream.player.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * https://player.example is served here: the hosts file given to the test JVM points the name at
 * 127.0.0.1, where this server listens on 443 with a certificate for player.example that the test
 * JVM trusts (src/test/resources/tls, see the pom's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDonateTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * These fields are volatile because the dispatcher reads them on the server's threads while
     * the test thread replaces them; until a test sets version, /version.json answers 404.
     */
    private volatile MockResponse version = new MockResponse().setResponseCode(404);
    private volatile byte[] donate = {1, 2, 3};
    /**
     * Only the dispatcher increments this; the tests poll it with waitUntil.
     */
    private volatile int donateRequests;

    @Before
    public void setUp() throws Exception {
        // server.p12 holds the key and certificate for player.example; only key managers are
        // given, and the null trust managers and random source fall back to the defaults.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // With false, no proxy tunnelling is done, so each connection starts TLS directly.
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/version.json")) return version;
                if (request.getPath().equals("/images/donate.png")) {
                    donateRequests++;
                    return new MockResponse().setBody(new Buffer().write(donate));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 443 lets the app's https URLs work without a port in them.
        server.start(InetAddress.getByName("player.example"), 443);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * version_name is built from the last two digits: 107 gives "1.0.7", 106 gives "1.0.6" and 120
     * gives "1.0.20".
     */
    private static String json(int code, boolean force) {
        return "{\"version_name\":\"1.0." + code % 100 + "\",\"version_code\":" + code
                + ",\"update_info\":\"修复若干问题\",\"download_url\":\"https://player.example/app.apk\","
                + "\"force_update\":" + force + "}";
    }

    /**
     * version is set before the key presses so the coming request sees this answer. The latest
     * dialog is noted first so the wait ends only when a new one appears. Three DPAD_DOWN presses
     * reach item 3, and the checking toast is asserted at once, before any answer arrives.
     */
    private AlertDialog checkUpdate(MainActivity activity, MockResponse answer) {
        version = answer;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        key(activity, KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 3; i++) key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(activity.getString(R.string.toast_checking_update), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsDownloadedThenInstalledThroughTheFileProvider() {
        MainActivity activity = AppDriver.start();
        // Code 107 is above the installed one, which the next test shows to be 106, so a
        // new-version dialog appears with the update_info text as its message.
        AlertDialog dialog = checkUpdate(activity, new MockResponse().setBody(json(107, false)));
        assertEquals(activity.getString(R.string.dialog_new_version, "1.0.7"), shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        // A non-forced update offers a negative button.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // An unfiltered query; its first row is the download that the positive button enqueued.
        Cursor cursor = dm.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("https://player.example/app.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/update.apk"));

        // A completion broadcast with that id must start the installer with a content URI from the
        // app's FileProvider and a read grant, and must clear downloadReceiver.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.run(100);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.stream.player.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/update.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(AppDriver.field(activity, "downloadReceiver"));
    }

    @Test
    public void failedCheckAlreadyLatestAndForcedUpdateAndDestroyReleasesTheDownloadReceiver() {
        // The controller is kept so that the activity can be destroyed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A 500 status and truncated JSON must both end in the update-failed message.
        AlertDialog failed = checkUpdate(activity, new MockResponse().setResponseCode(500));
        assertEquals(activity.getString(R.string.dialog_update_failed), shadowOf(failed).getMessage().toString());
        AlertDialog bad = checkUpdate(activity, new MockResponse().setBody("{\"version_code\":"));
        assertEquals(activity.getString(R.string.dialog_update_failed), shadowOf(bad).getMessage().toString());

        // Code 106 matches the installed version, so no update is offered.
        AlertDialog latest = checkUpdate(activity, new MockResponse().setBody(json(106, false)));
        assertEquals(activity.getString(R.string.dialog_already_latest, "1.0.6"), shadowOf(latest).getMessage().toString());

        // Code 120 with force_update true gives the title 1.0.20, a hidden negative button and a
        // dialog that cannot be cancelled.
        AlertDialog forced = checkUpdate(activity, new MockResponse().setBody(json(120, true)));
        assertEquals(activity.getString(R.string.dialog_new_version, "1.0.20"), shadowOf(forced).getTitle().toString());
        assertFalse(forced.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(forced).isCancelable());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        // Accepting must register exactly one receiver for ACTION_DOWNLOAD_COMPLETE on the
        // application, and destroying the activity must unregister it.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(complete).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(complete).isEmpty());
    }

    /**
     * Lowercase hex, two digits per byte, so that it can be compared with the value
     * SettingsManager stores.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void donateImageIsCopiedFromAssetsThenReplacedOnlyWhenTheRemoteOneDiffers() throws Exception {
        // Serving the asset's own bytes makes the first remote image match the copied asset.
        byte[] asset = Files.readAllBytes(new File("src/main/assets/donate.png").toPath());
        donate = asset;
        MainActivity first = AppDriver.start();
        File file = new File(first.getFilesDir(), "donate.png");
        // waitUntil ends when the request arrives, and run(200) then gives the app time to write
        // the file and the MD5.
        waitUntil(() -> donateRequests == 1);
        AppDriver.run(200);
        assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
        SettingsManager settings = new SettingsManager(first);
        assertEquals(md5(asset), settings.getDonateMd5());

        // The same remote image leaves the file alone.
        assertTrue(file.setLastModified(1_000_000L));
        // The second start makes a second request; an unchanged modification time shows that the
        // file was not rewritten.
        AppDriver.start();
        waitUntil(() -> donateRequests == 2);
        AppDriver.run(200);
        assertEquals(1_000_000L, file.lastModified());

        // A changed remote image replaces it.
        byte[] remote = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The test waits for the stored MD5 to equal the new image's hash, and the file must then
        // hold the new bytes.
        donate = remote;
        AppDriver.start();
        String remoteMd5 = md5(remote);
        waitUntil(() -> settings.getDonateMd5().equals(remoteMd5));
        assertArrayEquals(remote, Files.readAllBytes(file.toPath()));
    }
}
