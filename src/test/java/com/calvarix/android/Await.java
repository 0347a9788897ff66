/*
 * Gives the tests one polling wait: check a condition, advance the paused main looper by 100 ms,
 * give background threads a moment, and repeat.
 */
package com.calvarix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' wait for the app's network answers. */
public final class Await {

    private Await() {
    }

    /**
     * Lets the main looper run (it gets the answers), its clock going on by 100 ms a turn for the
     * screens' delayed work, until done holds, for 1000 turns at the most.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // fail throws, so the loop ends once the counter passes 1000.
            if (i > 1000) {
                fail("no answer");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep lets pool threads finish and post their answers to the looper
            // before it runs again.
            Thread.sleep(20);
        }
    }
}
