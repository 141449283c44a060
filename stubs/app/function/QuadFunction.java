// Stand-in for Kotlin's Function4, as used for readAt(position, buffer, offset, length).
package app.function;

import java.io.IOException;

public interface QuadFunction {
    Integer apply(Long pos, Object buf, Integer off, Integer len) throws IOException;
}
