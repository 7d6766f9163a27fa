/*
 * Exercises the touch interface on the served list that MobileTest inherits from ServedListTest.
 * Tapping the player toggles a control bar that also hides itself. Its buttons zap channels,
 * switch sources, show the info card and open an exit dialog. The slide-in channel and settings
 * panels are driven through their RecyclerViews, and activity state is checked both through views
 * and through private fields read by reflection.
 */
package com.stream.player;

import static com.stream.player.AppDriver.text;
import static com.stream.player.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileTest extends ServedListTest {

    private void tapPlayer() {
        // Only an ACTION_UP at (10,10) is sent, with no DOWN before it; the 300 ms run lets posted
        // work triggered by the tap finish.
        activity.findViewById(R.id.player_view).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.run(300);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppDriver.run(300);
    }

    /** Clicks row i of a list, after the list has been laid out. */
    private void clickRow(int listId, int row, int cardId) {
        RecyclerView list = activity.findViewById(listId);
        // The list is measured and laid out at 600 by 900 here so that its view holders exist.
        // Without that, findViewHolderForAdapterPosition can return null for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 900);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        (cardId == 0 ? item : item.findViewById(cardId)).performClick();
        AppDriver.run(300);
    }

    private boolean flag(String name) {
        // Unboxes a Boolean field; a missing or non-Boolean field fails the test.
        return AppDriver.field(activity, name);
    }

    @Test
    public void channelPanelPicksAChannelOfAnotherGroupAndTheTvStateFollows() {
        start();
        tapPlayer();
        assertTrue(visible(R.id.mobile_control_bar));
        assertTrue(visible(R.id.btn_mobile_exit));
        click(R.id.btn_channel_list);
        assertTrue(visible(R.id.mobile_channel_panel));
        GroupTabAdapter tabs = AppDriver.field(activity, "mobileGroupTabAdapter");
        ChannelAdapter rows = AppDriver.field(activity, "mobileChannelAdapter");
        // The panel opens on group 0, with row 0 marked as playing.
        assertEquals(0, tabs.getSelectedIndex());
        assertEquals(0, rows.getPlayingPosition());

        clickRow(R.id.rv_mobile_groups, 2, 0);
        // The third group tab holds two channels, C1 and C2.
        assertEquals(2, rows.getItemCount());
        clickRow(R.id.rv_mobile_channels, 1, R.id.channel_card);

        assertEquals("C2", text(activity, R.id.tv_channel_name));
        assertEquals("C2", text(activity, R.id.tv_mobile_channel_name));
        // Right after the switch, the mobile status uses the buffering colour.
        assertEquals(activity.getColor(R.color.status_buffering),
                ((TextView) activity.findViewById(R.id.tv_mobile_status)).getCurrentTextColor());
        assertTrue(text(activity, R.id.tv_mobile_clock).matches("\\d\\d:\\d\\d"));
        assertFalse(flag("mobileChannelPanelVisible"));
        assertEquals(2, (int) AppDriver.field(activity, "currentGroupIndex"));
        // The TV-side indices follow the pick made on the mobile panel: group 2, channel 1.
        assertEquals(1, (int) AppDriver.field(activity, "currentChannelIndex"));

        AppDriver.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        // Up from C2, the last channel, wraps round to A1.
        assertEquals("A1", text(activity, R.id.tv_channel_name));
    }

    @Test
    public void controlBarTogglesAndTimesOutAndItsButtonsWork() {
        start();
        assertTrue(visible(R.id.info_card));
        tapPlayer();
        assertTrue(flag("mobileControlBarVisible"));
        // The control bar and the info card are never shown together.
        assertFalse(visible(R.id.info_card));
        tapPlayer();
        assertFalse(flag("mobileControlBarVisible"));
        tapPlayer();
        // After a third tap, 5 s with no input hides the bar again.
        AppDriver.run(5000);
        assertFalse(flag("mobileControlBarVisible"));

        click(R.id.btn_prev_channel);
        // Previous from A1 wraps round to C2, the last channel.
        assertEquals("C2", text(activity, R.id.tv_channel_name));
        click(R.id.btn_next_source);
        // C2 has two sources, shown as n/2.
        assertEquals("2/2", text(activity, R.id.tv_card_source_index));
        click(R.id.btn_prev_source);
        assertEquals("1/2", text(activity, R.id.tv_card_source_index));
        click(R.id.btn_next_channel);
        assertEquals("A1", text(activity, R.id.tv_channel_name));
        // Waits out the info card's display time, so that btn_info is what shows it again.
        AppDriver.run(4100);
        click(R.id.btn_info);
        assertTrue(visible(R.id.info_card));
        assertEquals("A1", text(activity, R.id.tv_card_channel_name));

        click(R.id.btn_mobile_exit);
        android.app.Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        String label = activity.getString(R.string.exit_confirm);
        ((View) AppDriver.find(exit.getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().equals(label)).getParent().getParent()).performClick();
        assertFalse(exit.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPanelRunsItemsAndTheOverlayOrBackClosesPanels() {
        start();
        click(R.id.btn_settings);
        assertTrue(flag("mobileSettingsPanelVisible"));
        assertTrue(visible(R.id.touch_dismiss_overlay));
        RecyclerView list = activity.findViewById(R.id.rv_mobile_settings);
        // The settings list has six rows.
        assertEquals(6, list.getAdapter().getItemCount());
        clickRow(R.id.rv_mobile_settings, 2, R.id.setting_card);
        // Clicking row 2 changes that item's label to the zoom resize mode.
        assertEquals(activity.getString(R.string.resize_zoom), ((java.util.List<?>) AppDriver.field(activity, "settingItems")).get(2));

        click(R.id.touch_dismiss_overlay);
        assertFalse(flag("mobileSettingsPanelVisible"));

        click(R.id.btn_channel_list);
        assertTrue(flag("mobileChannelPanelVisible"));
        // Back closes the open channel panel instead of leaving the activity.
        AppDriver.key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(flag("mobileChannelPanelVisible"));
    }
}
