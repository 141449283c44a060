// Stand-in for androidx.activity's image-only media type of the pick-media contract; only unreachable library leftovers use it.
package contract;

public interface ImageKind extends MediaKind {
}
