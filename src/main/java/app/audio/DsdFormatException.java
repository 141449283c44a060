package app.audio;

public final class DsdFormatException extends Exception {
}
