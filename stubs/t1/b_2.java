// Stand-in for Play services' ApiKey (shrunk to t1.b_2); only unreachable library leftovers use it.
package t1;

public interface b_2 {
}
