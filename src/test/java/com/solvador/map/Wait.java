package com.solvador.map;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the paused main looper run while background work (HTTP to the server stand-in, worker
 * threads) finishes: the clock moves in 100 ms steps, with a short real sleep each step.
 */
public final class Wait {
    private Wait() {
    }

    /** Runs the main looper until the condition holds; fails after about 10 s of real time. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 100;
        // Like idleFor(100 ms), but due tasks run one at a time, each taking 1 ms of the clock: a
        // task that posts itself again at once (View.post, e.g. ultra-ptr's header scroller) would
        // otherwise hold the clock still and idleFor would never return.
        for (long now = SystemClock.uptimeMillis(); now <= end; now = SystemClock.uptimeMillis()) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            } else {
                long next = looper.getNextScheduledTaskTime().toMillis();
                long to = next > now && next <= end ? next : end;
                if (to == now) {
                    break;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(to - now));
            }
        }
    }
}
