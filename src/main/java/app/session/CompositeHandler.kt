/*
 * Forwards outcomes to a waiting callback. In most variants, primaryValue is that callback. In
 * variant 4, primaryValue is a DynamicHolder: its tertiaryValue is the waiter and its
 * quaternaryValue is the SecureStorage. Variant 4 first encrypts the key bytes with the cipher in
 * secondaryValue. It stores the IV followed by the ciphertext as Base64 under APP_KEY, then passes
 * on the raw key.
 */
package app.session

import android.util.Base64
import javax.crypto.Cipher

/**
 * Kind 23: a capture node's three slots. Variant 4: stores a recovered biometric app key, wrapped by
 * its cipher, in the storage's key file and hands the key to the owner's waiting tertiaryValue.
 */
class CompositeHandler(private val kind: Int) : ResultCallback {
    var primaryValue: Any? = null
    var secondaryValue: Any? = null
    var tertiaryValue: Any? = null

    constructor(owner: Any?, cipher: Any?, keyBytes: ByteArray, variant: Int) : this(variant) {
        primaryValue = owner
        secondaryValue = cipher
        tertiaryValue = keyBytes
    }

    private fun waiter() = (if (kind == 4) (primaryValue as DynamicHolder).tertiaryValue else primaryValue) as ResultCallback

    override fun onSuccess(result: Any?) {
        if (kind != 4) return waiter().onSuccess(result)
        val keyBytes = tertiaryValue as ByteArray
        try {
            val wrapped = (secondaryValue as Cipher).run { iv + doFinal(keyBytes) }
            val storage = (primaryValue as DynamicHolder).quaternaryValue as SecureStorage
            // apply writes to disk asynchronously, so the waiter may receive the key before the
            // write reaches disk.
            storage.keyPreferences.edit().putString(SecureStorage.APP_KEY, Base64.encodeToString(wrapped, Base64.DEFAULT)).apply()
        } catch (e: Exception) {
            // Any encryption or storage failure goes to the waiter's onError, and the key is not
            // passed on.
            return onError(e)
        }
        waiter().onSuccess(keyBytes)
    }

    override fun onError(error: Exception) = waiter().onError(error)
}
