// Stand-in for Play services' ApiException; only unreachable library leftovers use it.
package api;

import com.google.android.gms.common.api.Status;

public class ApiFailure extends Exception {
    public final Status f;

    public ApiFailure(Status status) {
        this.f = status;
    }
}
