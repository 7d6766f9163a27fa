package com.stream.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test (the test command leaves it out): Robolectric starts App and the
 * launcher MainActivity from the real manifest, the main looper runs for some seconds, then what
 * the screen shows is printed and a picture of it saved to target/screen.png.
 * -Dlist=URL is stored as the remote_url setting first, as the source dialog does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        String list = System.getProperty("list", "");
        if (!list.isEmpty() && !list.startsWith("${")) {
            new SettingsManager(RuntimeEnvironment.getApplication()).setRemoteUrl(list);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(8000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        AppDriver.run(1000);

        System.out.println("== Stream Player ==");
        System.out.println("channel: " + AppDriver.text(activity, R.id.tv_channel_name)
                + "  number: " + AppDriver.text(activity, R.id.tv_channel_number)
                + "  status: " + AppDriver.text(activity, R.id.tv_status)
                + "  clock: " + AppDriver.text(activity, R.id.tv_clock));
        TextView error = activity.findViewById(R.id.tv_error_toast);
        if (error.getVisibility() == View.VISIBLE) System.out.println("error: " + error.getText());
        System.out.println("groups: " + rows(activity.findViewById(R.id.rv_groups)));
        System.out.println("channels: " + rows(activity.findViewById(R.id.rv_channels)));
        if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /** The texts of each row that the list shows. */
    private static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
