package feed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The PCM queue between the player's decoder thread and its output thread (MediaTask kind 0).
 * Bumping generationCounter makes the output drop blocks made before the bump.
 */
public final class FeedState {
    public final ArrayBlockingQueue queue;
    public final AtomicInteger generationCounter = new AtomicInteger();

    public FeedState(int capacity) {
        this.queue = new ArrayBlockingQueue(capacity);
    }
}
