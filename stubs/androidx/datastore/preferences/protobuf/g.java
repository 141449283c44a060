// Stand-in for androidx datastore's protobuf ByteString (shrunk to g); only unreachable library leftovers use it.
package androidx.datastore.preferences.protobuf;

public abstract class g {
    public abstract int size();

    public abstract byte a(int index);
}
