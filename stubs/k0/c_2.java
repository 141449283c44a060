// Stand-in for an androidx output stream type (shrunk to k0.c_2); only unreachable library leftovers use it.
package k0;

import java.io.IOException;

public abstract class c_2 {
    public abstract void write(byte[] buffer, int offset, int length) throws IOException;
}
