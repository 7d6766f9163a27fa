/*
 * Drives the TV interface by remote keys over the served list. That list has five channels,
 * numbered 1 to 5 as A1, A2, B1, C1 and C2, across three groups. The tests cover zapping with
 * wrap-around, the sidebar across groups, digit entry, source switching with the info card, the
 * focused row each group remembers, and back handling down to the exit dialog. Most keys go
 * through press, which waits after each key so that throttled or delayed reactions have happened
 * before the asserts.
 */
package com.stream.player;

import static com.stream.player.AppDriver.key;
import static com.stream.player.AppDriver.text;
import static com.stream.player.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest extends ServedListTest {

    /** A key, then time enough for the 150 ms key throttle and the 200 ms group switch. */
    private void press(int keyCode) {
        key(activity, keyCode);
        // run(250) takes 13 steps, or 260 ms.
        AppDriver.run(250);
    }

    private void assertPlaying(String name, String number) {
        assertEquals(name, text(activity, R.id.tv_channel_name));
        assertEquals(number, text(activity, R.id.tv_channel_number));
    }

    @Test
    public void remoteZapsAndTheSidebarPicksAChannelInAnotherGroup() {
        start();
        press(KeyEvent.KEYCODE_DPAD_UP);
        // DPAD_UP moves to the next number.
        assertPlaying("A2", "2");
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        // CHANNEL_UP moves the same way, here into the next group.
        assertPlaying("B1", "3");
        press(KeyEvent.KEYCODE_PAGE_UP);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // PAGE_UP followed by DPAD_DOWN leaves B1 playing.
        assertPlaying("B1", "3");

        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(visible(R.id.sidebar_layout));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Left to the groups column, down to group C, right to its channels, down to the second
        // row, then the centre key plays it.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPlaying("C2", "5");
        waitUntil(() -> streams.paths().contains("GET /hang-c2.mp4"));
        // Five seconds with no key hides the sidebar once C2's stream has been requested.
        AppDriver.run(5000);
        assertFalse(visible(R.id.sidebar_layout));
    }

    @Test
    public void zappingWrapsAroundAllChannels() {
        start();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down from channel 1 wraps round to 5.
        assertPlaying("C2", "5");
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        // Up from 5 wraps round to 1.
        assertPlaying("A1", "1");
    }

    @Test
    public void numberEntryWaitsOrTakesThreeDigitsAndRefusesUnknownNumbers() {
        start();
        key(activity, KeyEvent.KEYCODE_4);
        // A single digit is shown while entry is open.
        assertEquals("4", text(activity, R.id.tv_number_input));
        AppDriver.run(1400);
        // 1400 ms after the digit, nothing has switched yet.
        assertPlaying("A1", "1");
        AppDriver.run(200);
        // By 1600 ms the entry commits to channel 4 (C1), and the input view hides.
        assertPlaying("C1", "4");
        assertFalse(visible(R.id.tv_number_input));

        key(activity, KeyEvent.KEYCODE_0);
        key(activity, KeyEvent.KEYCODE_0);
        key(activity, KeyEvent.KEYCODE_2);
        // A third digit commits at once, with no wait: 002 is channel 2.
        assertPlaying("A2", "2");

        key(activity, KeyEvent.KEYCODE_9);
        AppDriver.run(1600);
        // No channel has number 9, so a toast names the number and A2 keeps playing.
        assertEquals(activity.getString(R.string.toast_channel_not_exist, 9), ShadowToast.getTextOfLatestToast());
        assertPlaying("A2", "2");
    }

    @Test
    public void sourcesAndInfoCard() {
        start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // A1 has one source, so the right key only shows a toast.
        assertEquals(activity.getString(R.string.toast_single_source), ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying("C2", "5");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("2/2", text(activity, R.id.tv_card_source_index));
        // Waits until the second source has been requested before stepping back.
        waitUntil(() -> streams.paths().contains("GET /hang-c2b.mp4"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("1/2", text(activity, R.id.tv_card_source_index));
        AppDriver.run(4100);
        // 4100 ms lets the info card hide by itself.
        assertFalse(visible(R.id.info_card));
        press(KeyEvent.KEYCODE_INFO);
        assertTrue(visible(R.id.info_card));
        assertEquals("C2", text(activity, R.id.tv_card_channel_name));
    }

    @Test
    public void sidebarGroupsRememberTheirFocusedRow() {
        start();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down in the sidebar focuses row 1 of group 0.
        assertEquals(1, (int) AppDriver.field(activity, "currentChannelIndex"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, (int) AppDriver.field(activity, "currentGroupIndex"));
        // No row is focused yet in the next group, so the index is -1.
        assertEquals(-1, (int) AppDriver.field(activity, "currentChannelIndex"));
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Returning to group 0 restores its row 1, both in the activity and in the adapter.
        assertEquals(1, (int) AppDriver.field(activity, "currentChannelIndex"));
        ChannelAdapter adapter = AppDriver.field(activity, "channelAdapter");
        assertEquals(1, (int) AppDriver.field(adapter, "focusedPosition"));
    }

    @Test
    public void backClosesWhatIsOpenThenTheExitDialogFinishes() {
        start();
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(visible(R.id.settings_sidebar_layout));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(visible(R.id.settings_sidebar_layout));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(visible(R.id.sidebar_layout));
        // donate.png has been written to the files directory by this point.
        assertTrue(new File(activity.getFilesDir(), "donate.png").exists());

        press(KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        // Waits until the dialog's image view is visible, which can happen after the dialog itself
        // appears.
        waitUntil(() -> AppDriver.find(root, ImageView.class, v -> true).getVisibility() == View.VISIBLE);

        dialogKey(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(dialog.isShowing());
        // The centre key on the dialog's first focus closes it without finishing the activity.
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        dialogKey(exit, KeyEvent.KEYCODE_DPAD_RIGHT);
        // After moving right first, the centre key finishes the activity.
        dialogKey(exit, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(exit.isShowing());
        assertTrue(activity.isFinishing());
    }

    private static void dialogKey(Dialog dialog, int keyCode) {
        // Sent straight to the dialog, with no looper idling afterward.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
