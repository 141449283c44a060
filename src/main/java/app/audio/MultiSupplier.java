/*
 * Function0 whose result depends on kind: 0 closes a RandomAccessFile and returns Unit, 1 reports
 * whether an AudioPlayer has stopped running, and any other kind builds a share provider authority
 * from the app's package name.
 */
package app.audio;

import android.content.Context;

import app.share.ShareHost;

import java.io.IOException;
import java.io.RandomAccessFile;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class MultiSupplier implements Function0 {
    public final int kind;
    public final Object source;

    public MultiSupplier(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                try {
                    ((RandomAccessFile) this.source).close();
                } catch (IOException e) {
                    // Close's IOException is rethrown unchecked, since invoke declares no checked
                    // exceptions.
                    throw sneakyThrow(e);
                }
                return Unit.INSTANCE;
            case 1:
                // Returns true once running is false, so callers treat true as a stop signal.
                return Boolean.valueOf(!((AudioPlayer) this.source).running);
            default:
                ShareHost host = (ShareHost) this.source;
                Context activity = host.activity;
                // The activity's package name is preferred; the context's is used when no activity
                // is set.
                String packageName = activity != null ? activity.getPackageName() : host.context.getPackageName();
                return packageName + ".flutter.share_provider";
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
