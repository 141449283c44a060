// Stand-in for sqflite's SqlCommand; only unreachable library leftovers use it.
package sql;

import java.util.List;

public final class SqlCommand {
    public SqlCommand(String sql, List arguments) {
    }
}
