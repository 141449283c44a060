// Stand-in for Play services' OnCompleteListener (shrunk to j2.b_2); only unreachable library leftovers use it.
package j2;

public interface b_2 {
    void b(k_2 task);
}
