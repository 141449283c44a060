// Stand-in for Play services' Status; only unreachable library leftovers use it.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public abstract class Status {
    public int f;
    public PendingIntent h;
    public r1.a_2 i;
}
