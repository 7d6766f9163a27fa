package com.stream.player;

import static com.stream.player.AppDriver.text;
import static com.stream.player.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final MockWebServer server = new MockWebServer();
    private final SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
    /** Each request the server saw: method, path and the headers the checks look at. */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    /** Ten seconds of silent 8 kHz mono PCM in a WAV file: audio that plays with no decoder. */
    private static Buffer wav() {
        int dataSize = 8000 * 2 * 10;
        Buffer b = new Buffer().writeUtf8("RIFF").writeIntLe(36 + dataSize).writeUtf8("WAVEfmt ")
                .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000)
                .writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(dataSize);
        return b.write(new byte[dataSize]);
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.equals("/list.m3u")) return new MockResponse().setBody(list);
                if (path.startsWith("/good")) return new MockResponse().setBody(wav()).setHeader("Content-Type", "video/mp4");
                if (path.startsWith("/empty")) return new MockResponse().setBody("");
                if (path.equals("/live") && request.getMethod().equals("HEAD")) return new MockResponse().setResponseCode(405);
                if (path.equals("/live")) return new MockResponse().setResponseCode(302).setHeader("Location", "/good-final");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private volatile String list;

    private ActivityController<MainActivity> launchWith(String m3u) {
        list = m3u.replace("SERVER", server.url("").toString());
        settings.setRemoteUrl(server.url("/list.m3u").toString());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity startWith(String m3u) {
        return launchWith(m3u).get();
    }

    private static ExoPlayer player(MainActivity activity) {
        return AppDriver.field(activity, "player");
    }

    private List<String> paths() {
        List<String> paths = new java.util.ArrayList<>();
        for (RecordedRequest r : requests) if (!r.getPath().equals("/list.m3u")) paths.add(r.getMethod() + " " + r.getPath());
        return paths;
    }

    @Test
    public void channelPlaysWithItsUserAgentAndHeadersAndReachesReady() {
        MainActivity activity = startWith("#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"News\" http-user-agent=\"TestUA/1\" http-referer=\"https://ref.example/\",Main\n"
                + "SERVERgood.mp4\n"
                + "#EXTINF:-1 group-title=\"News\",Plain\nSERVERgood-plain.ts\n");
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);

        RecordedRequest stream = requests.get(1);
        assertEquals("/good.mp4", stream.getPath());
        assertEquals("TestUA/1", stream.getHeader("User-Agent"));
        assertEquals("https://ref.example/", stream.getHeader("referer"));
        assertEquals("Main", text(activity, R.id.tv_channel_name));
        assertEquals("1", text(activity, R.id.tv_card_number));
        assertEquals("Main", text(activity, R.id.tv_card_channel_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(activity.getColor(R.color.status_playing), ((android.widget.TextView) activity.findViewById(R.id.tv_status)).getCurrentTextColor());

        // The next channel, without an M3U user agent, is asked for with ExoPlayerLib.
        AppDriver.key(activity, android.view.KeyEvent.KEYCODE_DPAD_UP);
        waitUntil(() -> paths().contains("GET /good-plain.ts"));
        assertEquals("ExoPlayerLib", requests.get(requests.size() - 1).getHeader("User-Agent"));
    }

    @Test
    public void failingSourceIsRetriedOnceThenTheNextOneIsRememberedForTheNextStart() {
        settings.saveLastChannel("Backup", "Other");
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Main\nSERVERmissing-main.mp4\n"
                + "#EXTINF:-1 group-title=\"Other\",Backup\nSERVERempty.mp4\n"
                + "#EXTINF:-1 group-title=\"Other\",Backup\nSERVERgood-backup.mp4\n";
        ActivityController<MainActivity> controller = launchWith(m3u);
        MainActivity first = controller.get();
        waitUntil(() -> player(first).getPlaybackState() == Player.STATE_READY);
        assertEquals("Backup", text(first, R.id.tv_channel_name));
        assertEquals(List.of("GET /empty.mp4", "GET /empty.mp4", "GET /good-backup.mp4"), paths());
        assertEquals(1, settings.getUrlIndex("Backup"));
        controller.pause().stop().destroy();

        requests.clear();
        MainActivity second = AppDriver.start();
        waitUntil(() -> player(second).getPlaybackState() == Player.STATE_READY);
        assertEquals("Backup", text(second, R.id.tv_channel_name));
        assertEquals("GET /good-backup.mp4", paths().get(0));
    }

    @Test
    public void everySourceFailedShowsTheUnavailableToast() {
        MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Dead\nSERVERgone.m3u8\n"
                + "#EXTINF:-1,Dead\nrtsp://127.0.0.1:1/stream\n");
        android.widget.TextView toast = activity.findViewById(R.id.tv_error_toast);
        waitUntil(() -> toast.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.toast_channel_unavailable), toast.getText().toString());
        assertEquals("", text(activity, R.id.tv_status));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void mimeFromTheUrlElseProbedWithHeadThenGetFollowingRedirects() {
        MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Probe\nSERVERlive\n"
                + "#EXTINF:-1,Multicast\nSERVERrtp/239.1.2.3:5000\n");
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(List.of("HEAD /live", "GET /live", "GET /good-final", "GET /good-final"), paths());
        assertEquals("ExoPlayerLib", requests.get(requests.size() - 1).getHeader("User-Agent"));

        requests.clear();
        AppDriver.key(activity, android.view.KeyEvent.KEYCODE_DPAD_UP);
        waitUntil(() -> !paths().isEmpty());
        AppDriver.run(200);
        assertEquals("GET /rtp/239.1.2.3:5000", paths().get(0));
    }

    @Test
    public void pauseResumeAndDestroy() {
        ActivityController<MainActivity> controller = launchWith("");
        ExoPlayer player = player(controller.get());
        assertTrue(player.getPlayWhenReady());
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
        assertTrue((Boolean) AppDriver.field(player, "playerReleased"));
    }
}
