package core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one worker thread that runs all JS work. Tasks submitted before start() wait until the
 * start task has run; a task that throws is printed and the thread goes on.
 */
public final class CoreExecutor implements Executor {
    private static final Runnable STOP = () -> { };

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Thread thread;

    /** Starts the worker thread with the given task first. */
    public final void start(Runnable first) {
        this.thread = new Thread(() -> {
            try {
                runTask(first);
            } finally {
                this.started.countDown();
            }
            for (Runnable task = take(); task != STOP; task = take()) {
                runTask(task);
            }
        }, "CoreExecutor");
        this.thread.start();
    }

    /** Blocks until the start task has run. */
    public final void await() {
        try {
            this.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public final void submit(Runnable task) {
        this.queue.add(task);
    }

    @Override
    public final void execute(Runnable task) {
        submit(task);
    }

    /** Blocks until the task is done; on the worker thread itself it runs at once. */
    public final void runAndWait(Runnable task) {
        if (Thread.currentThread() == this.thread) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        submit(future);
        try {
            future.get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The worker ends once the tasks submitted before this call have run. */
    public final void shutdown() {
        submit(STOP);
    }

    private Runnable take() {
        try {
            return this.queue.take();
        } catch (InterruptedException e) {
            return STOP;
        }
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
