// Stand-in for an androidx flatbuffer metadata table (shrunk to i0.b_2); only unreachable library leftovers use it.
package i0;

import java.nio.ByteBuffer;

public final class b_2 {
    public ByteBuffer i;
    public int f;
    public int g_2;
    public int h;
}
