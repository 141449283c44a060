// Stand-in for an androidx input stream type (shrunk to k0.b_2); only unreachable library leftovers use it.
package k0;

import java.io.IOException;

public abstract class b_2 {
    public abstract int read(byte[] buffer, int offset, int length) throws IOException;
}
