package uk.co.elririx.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Waits for the app's background work: runs the main looper while its clock keeps pace with real
 * time, so delayed posts (the wrench's read batching, connection timeouts) run too.
 */
public final class Waiting {
    private Waiting() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    public static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        waitFor(() -> !queue.isEmpty());
        return queue.poll();
    }
}
