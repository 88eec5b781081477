package keysets

import com.google.android.gms.internal.firebase_auth_api.a0_2
import com.google.android.gms.internal.firebase_auth_api.i0_2
import com.google.android.gms.internal.firebase_auth_api.p0_2
import java.security.GeneralSecurityException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import support.StatusFactory

/** The reply callback of a posted auth request: a reply goes to [callback]; a failure to [owner] when it takes failures, else to [callback]. */
class KeyHandle(val kind: Int, private val owner: Any?, private val callback: a0_2?) : p0_2 {
    override fun o(response: i0_2) {
        callback?.c(response)
    }

    override fun zza_2(message: String) {
        val reporter = owner as? p0_2
        if (reporter != null) reporter.zza_2(message) else callback?.a(StatusFactory.fromMessage(message))
    }
}

/** A store's keyset: one AES-256 key, made at construction. */
class KeysetManager @Throws(GeneralSecurityException::class) constructor() {
    private val handle = KeysetHandle(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey())

    fun r() = handle
}

/** A keyset's key; [primitive] builds the asked-for primitive over it with a config's factory. */
class KeysetHandle(private val key: SecretKey) {
    @Throws(GeneralSecurityException::class)
    fun primitive(config: Map<Class<*>, (SecretKey) -> Any>, type: Class<*>): Any =
        config[type]?.invoke(key) ?: throw GeneralSecurityException("No primitive registered for $type")
}
