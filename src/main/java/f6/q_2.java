package f6;

import e7.b_2;
import java.util.HashSet;
import java.util.Set;

/** A set of provided values: providers wait in {@link #a} until the set is first read, then values live in {@link #b}. */
public class q_2 implements b_2 {
    public final Set<b_2> a = new HashSet<>();
    public volatile Set<Object> b;

    @Override
    public synchronized Object get() {
        if (b == null) {
            b = new HashSet<>();
            for (b_2 provider : a) {
                b.add(provider.get());
            }
            a.clear();
        }
        return b;
    }
}
