package app.audio;

public final class ReadAtAdapter extends b4.g implements app.function.QuadFunction {

    @Override
    public final Integer apply(Long position, Object data, Integer offset, Integer length) throws java.io.IOException {

        byte[] buffer = (byte[]) data;
        return Integer.valueOf(((CachingHttpMediaDataSource) g_2).readAt(position.longValue(), buffer, offset.intValue(), length.intValue()));
    }

    public ReadAtAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }
}
