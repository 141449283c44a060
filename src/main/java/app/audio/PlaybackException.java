/*
 * Unchecked exception type with no fields, message or declared constructors.
 */
package app.audio;

public final class PlaybackException extends RuntimeException {
}
