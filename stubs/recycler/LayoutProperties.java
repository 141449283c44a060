// Stand-in for androidx RecyclerView's LayoutManager.Properties; only unreachable library leftovers use it.
package recycler;

public final class LayoutProperties {
    public int orientation;
    public int spanCount;
    public boolean reverseLayout;
    public boolean stackFromEnd;
}
