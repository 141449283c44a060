// Stand-in for Play services' ResolvableApiException; only unreachable library leftovers use it.
package api;

import com.google.android.gms.common.api.Status;

public class ResolvableApiFailure extends ApiFailure {
    public ResolvableApiFailure(Status status) {
        super(status);
    }
}
