package f6;

import e7.b_2;

/** A provider filled in once, later; the waiting handler {@link #a} is told when it arrives. */
public class r_2 implements b_2 {
    /** The empty provider that {@link #b} holds until one is provided. */
    public static final b_2 d = () -> null;
    public Handler a;
    public volatile b_2 b = d;

    public r_2(Handler a) {
        this.a = a;
    }

    @Override
    public Object get() {
        return b.get();
    }

    /** Takes the provider once it arrives. */
    public interface Handler {
        void e(b_2 provider);
    }
}
