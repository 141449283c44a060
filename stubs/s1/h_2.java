// Stand-in for Play services' ConnectionCallbacks (shrunk to s1.h_2); only unreachable library leftovers use it.
package s1;

public interface h_2 {
}
