/*
 * Polls the condition for up to 20 s: each pass sleeps 10 ms so Volley's threads can work, then
 * advances and runs the main looper by 10 ms, and past the deadline it fails with "timed out".
 */
package sc.org.mobilelink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Volley answers on the main looper from its own threads: the tests run that looper, its clock kept
 * in step, till then.
 */
public final class Wait {

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
