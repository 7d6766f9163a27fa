/*
 * Drives channel-list loading end to end against a MockWebServer. It covers downloading at start,
 * saving to stream_channels.txt with its MD5 in settings, and reusing the local file on later
 * starts. It also checks the reason shown in the error toast for each failure, and setting the
 * list address from a phone through the config server in the source dialog, or by typing it. Every
 * start reads the remote URL stored in SettingsManager, so settings must be written before the
 * activity is built.
 */
package com.stream.player;

import static com.stream.player.AppDriver.text;
import static com.stream.player.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /**
     * Four entries under two genres, but the two "One" lines share a name and a group. They become
     * one channel with two URLs, so the list yields three channels. The port 9 addresses are only
     * parsed here, never fetched.
     */
    static final String LIST = "News,#genre#\n"
            + "One,http://127.0.0.1:9/one.m3u8\n"
            + "One,http://127.0.0.1:9/one-b.m3u8\n"
            + "Two,http://127.0.0.1:9/two.m3u8\n"
            + "Movies,#genre#\n"
            + "Three,http://127.0.0.1:9/three.m3u8\n";

    private final MockWebServer server = new MockWebServer();
    /**
     * A second SettingsManager on the same application context. Writes made here are what the
     * activity reads at start, and reads made here show what the activity saved.
     */
    private final SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
    private final OkHttpClient phone = new OkHttpClient();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static List<Channel> channels(MainActivity activity) {
        return AppDriver.field(activity, "allChannels");
    }

    @Test
    public void listAtStartIsDownloadedSavedAppliedThenLocalFirstAndOnlyChangesApplied() throws Exception {
        // The 300 ms body delay keeps the download in flight long enough for the loading hint to
        // be seen.
        server.enqueue(new MockResponse().setBody(LIST).setBodyDelay(300, TimeUnit.MILLISECONDS));
        settings.setRemoteUrl(server.url("/list.txt").toString());

        MainActivity first = AppDriver.start();
        waitUntil(() -> first.findViewById(R.id.tv_loading_hint).getVisibility() == View.VISIBLE);
        assertEquals(first.getString(R.string.status_data_loading), text(first, R.id.tv_loading_hint));
        // The three channels are One (merged), Two and Three.
        waitUntil(() -> channels(first).size() == 3);

        List<Channel> applied = channels(first);
        // Global numbers run from 1 to 3 across the groups, in list order.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(applied.get(0).globalIndex,
                applied.get(1).globalIndex, applied.get(2).globalIndex));
        assertEquals(Arrays.asList("News", "Movies"), AppDriver.field(first, "groups"));
        assertEquals(2, applied.get(0).getUrlCount());
        assertEquals("One", text(first, R.id.tv_channel_name));
        assertEquals("1", text(first, R.id.tv_channel_number));
        File saved = new File(first.getFilesDir(), "stream_channels.txt");
        assertEquals(LIST, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The stored MD5 of the saved text is what later starts compare each download against.
        assertEquals(ChannelLoader.md5(LIST), settings.getLastMd5());
        first.finish();

        // Next start: the local file first; the same remote list applies nothing.
        server.enqueue(new MockResponse().setBody(LIST));
        MainActivity second = AppDriver.start();
        waitUntil(() -> channels(second).size() == 3);
        List<Channel> local = channels(second);
        // Waits until the fetch of the identical list has been served; the half-second run then
        // gives any apply step time to happen.
        server.takeRequest(5, TimeUnit.SECONDS);
        AppDriver.run(500);
        // assertSame checks identity: an unchanged download must not replace the list object that
        // was loaded from the local file.
        assertSame(local, channels(second));
        second.finish();

        // A changed remote list is saved and applied.
        String changed = LIST + "Four,http://127.0.0.1:9/four.m3u8\n";
        server.enqueue(new MockResponse().setBody(changed));
        MainActivity third = AppDriver.start();
        // The appended Four line makes four channels, so the MD5 changes and the new one must be
        // stored.
        waitUntil(() -> channels(third).size() == 4);
        assertEquals(ChannelLoader.md5(changed), settings.getLastMd5());
    }

    @Test
    public void failureReasonsReachTheErrorToast() throws Exception {
        // The body is 2 MiB plus 10 characters, just over a 2 MiB limit.
        String big = new String(new char[2 * 1024 * 1024 + 10]).replace('\0', 'x');
        // The fixed body carries a Content-Length, so its size is known before reading and is
        // reported as "2.0". The chunked copy has no length, so it is caught while reading and
        // gives the separate limit message.
        MockResponse[] answers = {
                new MockResponse().setResponseCode(500),
                new MockResponse().setBody(""),
                new MockResponse().setBody("just words\nno list here\n"),
                new MockResponse().setBody(big),
                new MockResponse().setChunkedBody(new Buffer().writeUtf8(big), 64 * 1024),
        };
        // Matched to answers by index: HTTP 500 first, then an empty body and text with no channel
        // lines (both invalid), then the two oversize forms.
        String[] reasons = {
                RuntimeEnvironment.getApplication().getString(R.string.error_server_error, 500),
                RuntimeEnvironment.getApplication().getString(R.string.error_remote_invalid),
                RuntimeEnvironment.getApplication().getString(R.string.error_remote_invalid),
                RuntimeEnvironment.getApplication().getString(R.string.error_file_too_large, "2.0"),
                RuntimeEnvironment.getApplication().getString(R.string.error_file_exceeds_limit),
        };
        settings.setRemoteUrl(server.url("/list.txt").toString());
        for (int i = 0; i < answers.length; i++) {
            server.enqueue(answers[i]);
            assertToast(reasons[i]);
        }
        // Once the server is stopped, and again with a URL that has no host, the fetch fails
        // before any answer; both cases give the cannot-connect reason.
        server.shutdown();
        assertToast(RuntimeEnvironment.getApplication().getString(R.string.error_cannot_connect));
        settings.setRemoteUrl("http://");
        assertToast(RuntimeEnvironment.getApplication().getString(R.string.error_cannot_connect));
        // No failing answer may leave a saved list behind.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "stream_channels.txt").exists());
    }

    private void assertToast(String reason) {
        // Each call starts a fresh activity, which fetches the list once at start and so consumes
        // one enqueued answer.
        MainActivity activity = AppDriver.start();
        TextView toast = activity.findViewById(R.id.tv_error_toast);
        waitUntil(() -> toast.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.toast_channel_load_failed, reason), toast.getText().toString());
        activity.finish();
    }

    /** Settings item 0 from the TV settings sidebar: MENU, then OK. */
    private AlertDialog openSourceDialog(MainActivity activity) {
        AppDriver.key(activity, KeyEvent.KEYCODE_MENU);
        // MENU opens the settings sidebar, and the centre key then picks its first item.
        AppDriver.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The latest alert dialog recorded by the shadow is taken to be the source dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String phonePage(AlertDialog dialog) {
        return AppDriver.find(dialog.getWindow().getDecorView(), TextView.class,
                v -> !(v instanceof EditText) && v.getText().toString().startsWith("http://")).getText().toString();
    }

    private Response post(String page, String url) throws Exception {
        Matcher m = Pattern.compile("http://[\\d.]+:(\\d+)").matcher(page);
        assertTrue(page, m.matches());
        // Posts to loopback on that port, whatever host the page shows, with the list address in
        // the form field url.
        return phone.newCall(new Request.Builder().url("http://127.0.0.1:" + m.group(1) + "/")
                .post(new FormBody.Builder().add("url", url).build()).build()).execute();
    }

    @Test
    public void phonePostsTheListUrlThroughTheConfigServer() throws Exception {
        MainActivity activity = AppDriver.start();
        AlertDialog dialog = openSourceDialog(activity);
        String page = phonePage(dialog);
        // The dialog must contain an ImageView that has a drawable.
        assertTrue(AppDriver.find(dialog.getWindow().getDecorView(), android.widget.ImageView.class,
                v -> v.getDrawable() != null) != null);
        String port = page.substring(page.lastIndexOf(':') + 1);
        try (Response form = phone.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/").build()).execute()) {
            // A plain GET returns the HTML form, whose input is named url.
            assertTrue(form.body().string().contains("name='url'"));
        }

        try (Response empty = post(page, " ")) {
            // A blank url is refused with 400, and the error text is the whole body.
            assertEquals(400, empty.code());
            assertEquals(activity.getString(R.string.html_error_empty), empty.body().string());
        }
        try (Response ftp = post(page, "ftp://list.example/x.txt")) {
            // A non-http address still gets 200 at the HTTP level. The rejection shows only in the
            // app, as a toast, while the dialog stays open.
            assertEquals(200, ftp.code());
        }
        // Gives the main thread time to act on the post.
        AppDriver.run(100);
        assertEquals(activity.getString(R.string.toast_invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        server.enqueue(new MockResponse().setBody(LIST));
        String listUrl = server.url("/phone.txt").toString();
        try (Response ok = post(page, listUrl)) {
            assertEquals(200, ok.code());
        }
        // A valid address downloads the list, closes the dialog and stores the URL.
        waitUntil(() -> channels(activity).size() == 3);
        assertFalse(dialog.isShowing());
        assertEquals(listUrl, settings.getRemoteUrl());
        waitUntil(() -> activity.getString(R.string.toast_update_success).equals(ShadowToast.getTextOfLatestToast()));
        // Once the dialog has closed, the config server is gone and the connection fails with
        // IOException; getting any response at all fails the test.
        try (Response closed = post(page, listUrl)) {
            throw new AssertionError("server still answers: " + closed.code());
        } catch (java.io.IOException expected) {
            // the server stopped with the dialog
        }
    }

    @Test
    public void typedUrlAndOkDownloadsTheList() {
        MainActivity activity = AppDriver.start();
        AlertDialog dialog = openSourceDialog(activity);
        server.enqueue(new MockResponse().setBody(LIST));
        // The first EditText in the dialog is the URL field.
        EditText input = AppDriver.find(dialog.getWindow().getDecorView(), EditText.class, v -> true);
        input.setText(server.url("/typed.txt").toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work of the click before waiting for the background download.
        ShadowLooper.idleMainLooper();
        waitUntil(() -> channels(activity).size() == 3);
        assertEquals(server.url("/typed.txt").toString(), settings.getRemoteUrl());
    }
}
