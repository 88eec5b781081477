/*
 * Collects providers in a and resolves each one once, on the first get, into set b, then empties
 * a; every later get returns that same b.
 */
package f6;

import e7.Provider;
import java.util.HashSet;
import java.util.Set;

/** A set of provided values: providers wait in {@link #a} until the set is first read, then values live in {@link #b}. */
public class LazySet implements Provider {
    public final Set<Provider> a = new HashSet<>();
    public volatile Set<Object> b;

    @Override
    public synchronized Object get() {
        // Providers added to a after the first get are never resolved, and equal values from
        // several providers collapse into one.
        if (b == null) {
            b = new HashSet<>();
            for (Provider provider : a) {
                b.add(provider.get());
            }
            a.clear();
        }
        return b;
    }
}
