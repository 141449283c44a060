// Stand-in for image_picker's holder of the pick options; only unreachable library leftovers use it.
package plugins;

public abstract class ActivityHolder {
    public Long maxItems;
}
