package app.audio;

import android.content.Context;

/**
 * The follow-mode player: runs one decode task at a time on its own thread. status is "idle",
 * "playing", "ended" or "error".
 */
public final class FollowPlayer {
    public final Context context;
    public volatile boolean playing;
    public volatile String status = "idle";
    public Thread thread;

    public FollowPlayer(Context context) {
        this.context = context;
    }

    /**
     * Stops the task before, then runs task on a new thread named threadName. playing is set
     * before this returns and cleared when the task ends.
     */
    public synchronized void start(String threadName, Runnable task) {
        stop();
        this.playing = true;
        this.status = "playing";
        Thread worker = new Thread(() -> {
            try {
                task.run();
            } finally {
                this.playing = false;
            }
        }, threadName);
        this.thread = worker;
        worker.start();
    }

    /** Interrupts the task and waits for it to end. Does nothing when no task runs. */
    public synchronized void stop() {
        Thread worker = this.thread;
        this.thread = null;
        if (worker == null) {
            return;
        }
        worker.interrupt();
        if (worker == Thread.currentThread()) {
            return;
        }
        // The caller may itself be interrupted; the join still completes and the flag is restored.
        boolean interrupted = false;
        while (worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
