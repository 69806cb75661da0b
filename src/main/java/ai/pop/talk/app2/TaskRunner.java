package ai.pop.talk.app2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static entry points for running work off or on the main thread.
 *
 * Background names share one pool of worker threads; runSerial/runQueued go through a single
 * executor, so those tasks run one at a time in submission order; the main-thread names post to a
 * Handler on the main looper. The tag passed with each task is only a log label: it names the
 * task when it fails or when it is scheduled.
 */
public final class TaskRunner {
    private static final String TAG = "TaskRunner";

    private static final ExecutorService BACKGROUND =
            Executors.newCachedThreadPool(new NamedThreadFactory("task-bg"));
    private static final ExecutorService SERIAL =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("task-serial"));
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("task-timer"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TaskRunner() {
    }

    // ---- background pool ----

    public static void execute(String tag, Runnable task) {
        background(tag, task);
    }

    public static void run(String tag, Runnable task) {
        background(tag, task);
    }

    public static void runTask(String tag, Runnable task) {
        background(tag, task);
    }

    public static void runInBackground(String tag, Runnable task) {
        background(tag, task);
    }

    public static void runOnce(String tag, Runnable task) {
        background(tag, task);
    }

    public static void runDatabaseTask(String tag, Runnable task) {
        background(tag, task);
    }

    public static void runDownloadTask(String tag, Runnable task) {
        background(tag, task);
    }

    public static void submit(String tag, Runnable task) {
        background(tag, task);
    }

    /**
     * Runs the task on the background pool once delayMs milliseconds have passed.
     */
    public static void runInBackgroundAfter(String tag, Runnable task, long delayMs) {
        TIMER.schedule(() -> background(tag, task), Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }

    // ---- serial executor ----

    public static void runSerial(String tag, Runnable task) {
        SERIAL.execute(wrap(tag, task));
    }

    public static void runQueued(String tag, Runnable task) {
        SERIAL.execute(wrap(tag, task));
    }

    // ---- main thread ----

    /**
     * Always queues the task on the main looper, even when called from the main thread.
     */
    public static void post(String tag, Runnable task) {
        MAIN.post(wrap(tag, task));
    }

    /**
     * Despite the name, this queues the task on the main thread: its callers update views.
     */
    public static void runBackground(String tag, Runnable task) {
        MAIN.post(wrap(tag, task));
    }

    public static void executeLater(String tag, Runnable task) {
        MAIN.post(wrap(tag, task));
    }

    /**
     * Runs the task at once when already on the main thread, otherwise queues it there.
     */
    public static void runOnMainThread(String tag, Runnable task) {
        onMain(tag, task);
    }

    public static void runOnUiThread(String tag, Runnable task) {
        onMain(tag, task);
    }

    public static void executeOnMain(String tag, Runnable task) {
        onMain(tag, task);
    }

    public static void runDelayed(String tag, Runnable task, long delayMs) {
        MAIN.postDelayed(wrap(tag, task), delayMs);
    }

    public static void executeDelayed(String tag, Runnable task, long delayMs) {
        MAIN.postDelayed(wrap(tag, task), delayMs);
    }

    public static void runOnceAfter(String tag, Runnable task, long delayMs) {
        MAIN.postDelayed(wrap(tag, task), delayMs);
    }

    // ---- synchronous ----

    /**
     * Runs the callable on the calling thread and returns its result. A checked exception is
     * rethrown wrapped in a RuntimeException; unchecked ones pass through unchanged.
     */
    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- helpers ----

    private static void background(String tag, Runnable task) {
        BACKGROUND.execute(wrap(tag, task));
    }

    private static void onMain(String tag, Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            wrap(tag, task).run();
        } else {
            MAIN.post(wrap(tag, task));
        }
    }

    /**
     * A failing task is logged under its tag and does not take its worker thread down.
     */
    private static Runnable wrap(String tag, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "task failed: " + tag, e);
            }
        };
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
