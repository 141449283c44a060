// Stand-in for androidx.activity's video-only media type of the pick-media contract; only unreachable library leftovers use it.
package contract;

public interface VideoKind extends MediaKind {
}
