// Stand-in for the Android KeyStore-backed crypto store: keys live in memory for the process.
package authuser;

import android.content.Context;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import keysets.KeysetManager;

/** The crypto helper of one named store: its keyset manager, or null when the keyset could not be made. */
public final class CryptoStore {
    /**
     * Keyed by store name and guarded by the class lock that getInstance holds.
     */
    private static final Map<String, CryptoStore> STORES = new HashMap<>();

    // A Java field, so callers see a platform type: they null-check it, then use it directly.
    public final KeysetManager keysetManager;

    private CryptoStore(KeysetManager keysetManager) {
        this.keysetManager = keysetManager;
    }

    /** One store per name for the process; its key lives in memory (there is no Android KeyStore here). */
    public static synchronized CryptoStore getInstance(Context context, String name) {
        // computeIfAbsent builds a store only on the first call for a name. Later calls with that
        // name, even with another context, return the same store.
        return STORES.computeIfAbsent(name, key -> new CryptoStore(newManager()));
    }

    private static KeysetManager newManager() {
        try {
            return new KeysetManager();
        } catch (GeneralSecurityException e) {
            // The failure becomes a null manager inside a stored CryptoStore. Later calls for that
            // name get this same store and do not try to build the keyset again.
            return null;
        }
    }
}
