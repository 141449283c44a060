// Stand-in for a string outline in androidx datastore's protobuf package (shrunk to e_2); only unreachable library leftovers use it.
package androidx.datastore.preferences.protobuf;

public abstract class e_2 {
    public static String g(String text, int value) {
        throw new UnsupportedOperationException();
    }
}
