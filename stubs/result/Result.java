// Stand-in for sqflite's operation Result; only unreachable library leftovers use it.
package result;

public interface Result {
    void error(Object code, String message);

    void success(Object result);
}
