/*
 * Checked exception carrying no message; AudioPlayer throws it when the extractor finds no audio
 * track.
 */
package app.audio;

public final class AudioFormatException extends Exception {
}
