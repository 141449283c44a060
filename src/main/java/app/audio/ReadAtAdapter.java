package app.audio;

public final class ReadAtAdapter extends b4.g implements a4.r_2 {

    @Override
    public final Integer h(Long position, Object data, Integer offset, Integer length) {

        byte[] buffer = (byte[]) data;
        return Integer.valueOf(((AudioDataSource) g_2).readAt(position.longValue(), buffer, offset.intValue(), length.intValue()));
    }

    public ReadAtAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }
}
