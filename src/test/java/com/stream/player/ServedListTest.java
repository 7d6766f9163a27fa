package com.stream.player;

import static com.stream.player.AppDriver.text;
import static com.stream.player.AppDriver.waitUntil;

import android.view.View;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * The app started on a list of three groups served on 127.0.0.1, whose streams never answer, so
 * that the player keeps buffering the channel that the test chose.
 */
abstract class ServedListTest {

    static final String LIST = "A,#genre#\nA1,SERVERhang-a1.mp4\nA2,SERVERhang-a2.mp4\n"
            + "B,#genre#\nB1,SERVERhang-b1.mp4\n"
            + "C,#genre#\nC1,SERVERhang-c1.mp4\nC2,SERVERhang-c2.mp4\nC2,SERVERhang-c2b.mp4\n";

    final StreamServer streams = new StreamServer();
    MainActivity activity;

    @After
    public void tearDown() throws Exception {
        streams.server.shutdown();
    }

    void start() {
        streams.serve(LIST, new SettingsManager(RuntimeEnvironment.getApplication()));
        activity = AppDriver.start();
        waitUntil(() -> "A1".equals(text(activity, R.id.tv_channel_name)));
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
