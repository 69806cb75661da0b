/*
 * Checks TaskRunner's two dispatch paths. post, called from a background thread, must run its work
 * on the main looper's thread once the test idles that looper. execute must run its work on a
 * thread other than the main one, and a latch waits for it.
 */
package ai.pop.talk.app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    @Test
    public void postFromBackgroundRunsOnMainLooper() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread poster = new Thread(() -> TaskRunner.post("test", () -> ranOn.set(Thread.currentThread())));
        poster.start();
        // Joining the poster first ensures the work has been posted before the looper is idled;
        // otherwise the idle could run before anything was queued.
        poster.join(5000);

        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(ranOn.get());
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get());
    }

    @Test
    public void executeRunsOffMainThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        TaskRunner.execute("test", () -> {
            ranOn.set(Thread.currentThread());
            done.countDown();
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Compares with the looper's thread, because the test thread itself is the main thread
        // here.
        assertFalse(ranOn.get() == Looper.getMainLooper().getThread());
    }
}
