// Stand-in for Play services' OnConnectionFailedListener (shrunk to s1.i_2); only unreachable library leftovers use it.
package s1;

public interface i_2 {
}
