/*
 * Wraps a bound function reference so four-argument calls reach CachingHttpMediaDataSource.readAt
 * on the receiver. It unboxes position, offset and length, casts the data argument to byte[], and
 * boxes the returned count.
 */
package app.audio;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ReadAtAdapter extends FunctionReferenceImpl implements app.function.QuadFunction {

    @Override
    public final Integer apply(Long position, Object data, Integer offset, Integer length) throws java.io.IOException {

        byte[] buffer = (byte[]) data;
        return Integer.valueOf(((CachingHttpMediaDataSource) receiver).readAt(position.longValue(), buffer, offset.intValue(), length.intValue()));
    }

    public ReadAtAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
