// Stand-in for Play services' Api.Client (shrunk to s1.c_2); only unreachable library leftovers use it.
package s1;

public interface c_2 {
}
