/*
 * Checks the state right after launch. The application object must be App, Conscrypt must sit
 * first among the security providers, the font scale must be 1.0, and MainActivity must show a
 * StyledPlayerView, an HH:mm-style clock and a visible status line. Conscrypt mode is off so the
 * runner adds no provider of its own, and the first provider then reflects what the app installed.
 */
package com.stream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStartTest {

    @Test
    public void appStartsWithConscryptFirstAndMainScreenUp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        assertEquals(1.0f, RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale, 0f);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work so that text set by posted tasks is in place before the
        // asserts.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.findViewById(R.id.player_view) instanceof StyledPlayerView);
        TextView clock = activity.findViewById(R.id.tv_clock);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
        TextView status = activity.findViewById(R.id.tv_status);
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
