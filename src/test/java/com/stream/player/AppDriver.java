/*
 * Test helpers that drive a Robolectric-built MainActivity in real time. Each step sleeps the test
 * thread so background threads make progress, then runs the main looper over the same 20 ms of
 * clock. run and waitUntil repeat that step, key sends a full key press, find walks a view tree,
 * and field reads private state by reflection.
 */
package com.stream.player;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as the manifest starts it: the main looper runs while background work goes on. */
final class AppDriver {

    private AppDriver() {}

    static MainActivity start() {
        // setup() carries the activity through create, start, post-create, resume and visible, so
        // its layout exists on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets about ms of app time pass, with the app's threads running meanwhile. */
    static void run(long ms) {
        // Counts in 20 ms steps and rounds up: run(250) takes 13 steps, or 260 ms of looper time,
        // and run(0) does nothing.
        for (long t = 0; t < ms; t += 20) step();
    }

    static void waitUntil(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, not looper time, so a condition that never holds
        // fails with "timed out" instead of hanging the test.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Stepping between checks lets both the main looper and background work move forward
            // before the condition is tested again.
            step();
        }
    }

    private static void step() {
        try {
            // The real sleep gives worker threads time for network or disk work, which idling the
            // looper alone would not give them.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Advances the main looper clock by the same 20 ms and runs whatever falls due in it, such
        // as posted delayed runnables.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** The first view of that type under root that the check accepts, depth first. */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> check) {
        // The root is tested before its children, so a matching parent wins over matching
        // descendants.
        if (type.isInstance(root) && check.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, check);
                if (found != null) return found;
            }
        }
        // Returns null when nothing in the subtree matches; callers that dereference the result
        // then fail with NullPointerException.
        return null;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void key(Activity activity, int keyCode) {
        // Both halves of the press are sent, so handlers that act on down and handlers that act on
        // up each see it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idles without advancing the clock, so only work that is already due runs; delayed
        // reactions need run or waitUntil.
        ShadowLooper.idleMainLooper();
    }

    /**
     * getDeclaredField searches only the runtime class of owner, not its superclasses, so asking
     * for an inherited field ends in an AssertionError. Because the cast is unchecked, a wrong T
     * fails only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
