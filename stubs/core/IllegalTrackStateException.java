// Stand-in for Kotlin's NoWhenBranchMatchedException: a value no branch of a when-expression handles.
package core;

public class IllegalTrackStateException extends RuntimeException {
    public IllegalTrackStateException() {
        super();
    }
}
