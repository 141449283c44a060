// Stand-in for androidx.activity's visual-media type of the pick-media contract; only unreachable library leftovers use it.
package contract;

public interface MediaKind {
}
