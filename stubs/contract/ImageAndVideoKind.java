// Stand-in for androidx.activity's image-and-video media type of the pick-media contract; only unreachable library leftovers use it.
package contract;

public interface ImageAndVideoKind extends MediaKind {
}
