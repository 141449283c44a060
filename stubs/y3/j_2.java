// Stand-in for Kotlin's FileWalkDirection (shrunk to y3.j_2): the order of a file tree walk.
package y3;

public enum j_2 {
    /** Each folder before its contents. */
    TOP_DOWN,
    /** Each folder after its contents. */
    BOTTOM_UP
}
