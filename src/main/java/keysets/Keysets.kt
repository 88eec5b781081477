/*
 * Routes replies to posted auth requests and holds one AES key behind a handle that builds
 * primitives from a factory map it is given. KeysetManager generates the key when it is
 * constructed. Each manager therefore has its own key, and construction may throw
 * GeneralSecurityException.
 */
package keysets

import com.google.android.gms.internal.firebase_auth_api.ApiCallback
import com.google.android.gms.internal.firebase_auth_api.AuthResponse
import com.google.android.gms.internal.firebase_auth_api.ResponseCallback
import java.security.GeneralSecurityException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import support.StatusFactory

/** The reply callback of a posted auth request: a reply goes to [callback]; a failure to [owner] when it takes failures, else to [callback]. */
class KeyHandle(val kind: Int, private val owner: Any?, private val callback: ApiCallback?) : ResponseCallback {
    override fun onResponse(response: AuthResponse) {
        // A null callback drops the response.
        callback?.onResponse(response)
    }

    override fun onFailure(message: String) {
        // The safe cast yields null for any owner that is not a ResponseCallback, null included,
        // and the failure then goes to callback as a status.
        val reporter = owner as? ResponseCallback
        if (reporter != null) reporter.onFailure(message) else callback?.onFailure(StatusFactory.fromMessage(message))
    }
}

/** A store's keyset: one AES-256 key, made at construction. */
class KeysetManager @Throws(GeneralSecurityException::class) constructor() {
    /**
     * getInstance throws NoSuchAlgorithmException, a GeneralSecurityException, when no provider
     * offers AES, and init(256) asks for a 256-bit, 32-byte key.
     */
    private val handle = KeysetHandle(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey())

    fun getKeysetHandle() = handle
}

/** A keyset's key; [primitive] builds the asked-for primitive over it with a config's factory. */
class KeysetHandle(private val key: SecretKey) {
    /**
     * The factory runs on every call; for example, asking for a type missing from config throws
     * GeneralSecurityException naming that type.
     */
    @Throws(GeneralSecurityException::class)
    fun primitive(config: Map<Class<*>, (SecretKey) -> Any>, type: Class<*>): Any =
        config[type]?.invoke(key) ?: throw GeneralSecurityException("No primitive registered for $type")
}
