// Stand-in for Play services' BaseGmsClient (shrunk to a_2); only unreachable library leftovers use it.
package com.google.android.gms.common.internal;

public abstract class a_2 {
    public int p;
    public u1.x_2 u;

    public abstract boolean h();
}
