// Stand-in for Play services' client settings (shrunk to h.c_2); only unreachable library leftovers use it.
package h;

public interface c_2 {
}
