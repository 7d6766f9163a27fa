/*
 * Plays real media from a local stream server through the app's ExoPlayer and checks what reaches
 * the server: request paths and headers, the order of retries and source failover, the source
 * index remembered for the next start, and MIME probing. It also checks the toast shown when every
 * source fails, and how the player follows pause, resume and destroy. Each test hands its M3U text
 * and the shared settings to streams.serve before the activity is built. As the recorded paths
 * show, a SERVER-prefixed entry is requested as a path on the stream server.
 */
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

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final StreamServer streams = new StreamServer();
    private final SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        // Shuts the stream server down after each test.
        streams.server.shutdown();
    }

    private ActivityController<MainActivity> launchWith(String m3u) {
        streams.serve(m3u, settings);
        // Returns the controller rather than the activity, so a test can drive pause, stop and
        // destroy.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity startWith(String m3u) {
        return launchWith(m3u).get();
    }

    private static ExoPlayer player(MainActivity activity) {
        // Reads the app's private player field.
        return AppDriver.field(activity, "player");
    }

    @Test
    public void channelPlaysWithItsUserAgentAndHeadersAndReachesReady() {
        MainActivity activity = startWith("#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"News\" http-user-agent=\"TestUA/1\" http-referer=\"https://ref.example/\",Main\n"
                + "SERVERgood.mp4\n"
                + "#EXTINF:-1 group-title=\"News\",Plain\nSERVERgood-plain.ts\n");
        // READY means the player has buffered enough of the stream to play.
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);

        // Index 1 is the stream request, which follows one earlier request.
        RecordedRequest stream = streams.requests.get(1);
        assertEquals("/good.mp4", stream.getPath());
        assertEquals("TestUA/1", stream.getHeader("User-Agent"));
        // The M3U referer attribute arrives as a request header.
        assertEquals("https://ref.example/", stream.getHeader("referer"));
        assertEquals("Main", text(activity, R.id.tv_channel_name));
        assertEquals("1", text(activity, R.id.tv_card_number));
        assertEquals("Main", text(activity, R.id.tv_card_channel_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
        // The status line takes the playing colour once the player is ready.
        assertEquals(activity.getColor(R.color.status_playing), ((android.widget.TextView) activity.findViewById(R.id.tv_status)).getCurrentTextColor());

        // The next channel, without an M3U user agent, is asked for with ExoPlayerLib.
        AppDriver.key(activity, android.view.KeyEvent.KEYCODE_DPAD_UP);
        waitUntil(() -> streams.paths().contains("GET /good-plain.ts"));
        // Without an M3U user agent, requests carry ExoPlayerLib.
        assertEquals("ExoPlayerLib", streams.last().getHeader("User-Agent"));
    }

    @Test
    public void failingSourceIsRetriedOnceThenTheNextOneIsRememberedForTheNextStart() {
        // Saving Backup in group Other as the last channel makes the start play Backup, so
        // /missing-main.mp4 is never requested.
        settings.saveLastChannel("Backup", "Other");
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Main\nSERVERmissing-main.mp4\n"
                + "#EXTINF:-1 group-title=\"Other\",Backup\nSERVERempty.mp4\n"
                + "#EXTINF:-1 group-title=\"Other\",Backup\nSERVERgood-backup.mp4\n";
        ActivityController<MainActivity> controller = launchWith(m3u);
        MainActivity first = controller.get();
        waitUntil(() -> player(first).getPlaybackState() == Player.STATE_READY);
        assertEquals("Backup", text(first, R.id.tv_channel_name));
        // The first Backup source is requested twice (the first try and one retry), and then the
        // second source plays.
        assertEquals(List.of("GET /empty.mp4", "GET /empty.mp4", "GET /good-backup.mp4"), streams.paths());
        // The working source, index 1, is stored under the channel name.
        assertEquals(1, settings.getUrlIndex("Backup"));
        controller.pause().stop().destroy();

        streams.requests.clear();
        MainActivity second = AppDriver.start();
        waitUntil(() -> player(second).getPlaybackState() == Player.STATE_READY);
        assertEquals("Backup", text(second, R.id.tv_channel_name));
        // The next start first requests the stored source, skipping the failing one.
        assertEquals("GET /good-backup.mp4", streams.paths().get(0));
    }

    @Test
    public void aSourceThatPlayedAfterItsRetryIsRetriedAgainWhenItEnds() {
        MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Live\nSERVERflaky.mp4\n#EXTINF:-1,Live\nSERVERgood-2.mp4\n");
        waitUntil(() -> streams.paths().size() >= 3);
        // /flaky.mp4 is requested three times before any other path: the first try, its retry, and
        // one more retry after it played and then ended.
        assertEquals(List.of("GET /flaky.mp4", "GET /flaky.mp4", "GET /flaky.mp4"), streams.paths().subList(0, 3));
    }

    @Test
    public void failoverStaysOnThePlayingChannelWhenTheSidebarFocusMoves() {
        MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Main\nSERVERlate-main.mp4\n"
                + "#EXTINF:-1,Main\nSERVERgood-main-b.mp4\n#EXTINF:-1,Other\nSERVERgood-other.mp4\n");
        waitUntil(() -> streams.paths().contains("GET /late-main.mp4"));
        // Opens the sidebar while the first source is still pending.
        AppDriver.key(activity, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        AppDriver.run(200);
        // Moves sidebar focus to another channel; failover must still act on the channel that is
        // playing.
        AppDriver.key(activity, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        // /late-main.mp4 is requested twice before Main's second source plays, and Other is never
        // requested.
        assertEquals(List.of("GET /late-main.mp4", "GET /late-main.mp4", "GET /good-main-b.mp4"), streams.paths());
        assertEquals("Main", text(activity, R.id.tv_channel_name));
        // The failover result is saved for Main, not for the channel that has focus.
        assertEquals(1, settings.getUrlIndex("Main"));
    }

    @Test
    public void everySourceFailedShowsTheUnavailableToast() {
        MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Dead\nSERVERgone.m3u8\n"
                + "#EXTINF:-1,Dead\nrtsp://127.0.0.1:1/stream\n");
        android.widget.TextView toast = activity.findViewById(R.id.tv_error_toast);
        waitUntil(() -> toast.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.toast_channel_unavailable), toast.getText().toString());
        // With no source left, the status text is cleared and the loading overlay is hidden.
        assertEquals("", text(activity, R.id.tv_status));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void mimeFromTheUrlElseProbedWithHeadThenGetFollowingRedirects() {
        MainActivity activity = startWith("#EXTM3U\n#EXTINF:-1,Probe\nSERVERlive\n"
                + "#EXTINF:-1,Multicast\nSERVERrtp/239.1.2.3:5000\n");
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        // /live has no file extension, so its type is probed with HEAD and then GET, which leads
        // to /good-final; that path is requested twice in all.
        assertEquals(List.of("HEAD /live", "GET /live", "GET /good-final", "GET /good-final"), streams.paths());
        assertEquals("ExoPlayerLib", streams.last().getHeader("User-Agent"));

        streams.requests.clear();
        AppDriver.key(activity, android.view.KeyEvent.KEYCODE_DPAD_UP);
        waitUntil(() -> streams.paths().contains("GET /rtp/239.1.2.3:5000"));
        // The rtp path is requested with GET only, with no HEAD probe.
        assertFalse(streams.paths().contains("HEAD /rtp/239.1.2.3:5000"));
    }

    @Test
    public void pauseResumeAndDestroy() {
        // The player is created even for an empty list.
        ActivityController<MainActivity> controller = launchWith("");
        ExoPlayer player = player(controller.get());
        assertTrue(player.getPlayWhenReady());
        controller.pause();
        // Pausing the activity clears playWhenReady, and resuming sets it again.
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
        // Reads playerReleased on the player's runtime class to show that destroy released the
        // player.
        assertTrue((Boolean) AppDriver.field(player, "playerReleased"));
    }
}
