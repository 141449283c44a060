package app.audio;

/**
 * One block of output PCM. An empty bytes array ends the stream. flags is the FeedState
 * generation the block was made in; timestamp is its frame count.
 */
public final class ByteBlock {
    public final byte[] bytes;
    public final int flags;
    public final long timestamp;

    public ByteBlock(byte[] bytes, int flags, long timestamp) {
        this.bytes = bytes;
        this.flags = flags;
        this.timestamp = timestamp;
    }
}
