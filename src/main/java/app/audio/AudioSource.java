package app.audio;

import java.io.IOException;

/**
 * A local file reader that yields PCM (or DoP) for the player. open must run first. read fills
 * out from index 0 and returns the byte count: -1 at the end, 0 when out is shorter than a frame.
 * Durations and seek positions are in ms; getEncoding is an AudioFormat.ENCODING_* value.
 */
public interface AudioSource {
    void open() throws IOException, AudioFormatException;

    int read(byte[] out) throws IOException;

    void seek(long ms) throws IOException;

    void close();

    long getDuration();

    boolean isConvertedToFloat();

    int getSampleRate();

    int getChannels();

    int getOutputSampleRate();

    int getBitsPerSample();

    int getEncoding();

    String getFormat();

    int getFrameSize();
}
