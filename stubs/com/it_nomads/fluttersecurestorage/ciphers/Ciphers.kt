// Stand-in for flutter_secure_storage's ciphers (AES/GCM from javax.crypto; keys kept in memory, no Android KeyStore).
package com.it_nomads.fluttersecurestorage.ciphers

import android.content.Context
import app.session.StorageConfig
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val GCM = "AES/GCM/NoPadding"

/** Storage cipher: AES/GCM under its key; each output is the IV followed by the sealed bytes. */
open class StorageCipher(var key: SecretKey?) {
    /**
     * flutter_secure_storage's StorageCipher also declares decrypt, while this stub offers only
     * encryption.
     */
    open fun encrypt(data: ByteArray): ByteArray = Cipher.getInstance(GCM).run {
        init(Cipher.ENCRYPT_MODE, key)
        iv + doFinal(data)
    }

    /** Drops the key material. */
    fun deleteKey(context: Context) {
        key = null
    }

    companion object {
        fun newKey(): SecretKey = KeyGenerator.getInstance("AES").generateKey()
    }
}

/** Makes storage ciphers from in-memory keys, one per algorithm: [current] is used now, [saved] before a migration. */
class StorageCipherFactory(val current: String, val saved: String) {
    /** What the KeyStore would hold: algorithm name to key. */
    val keys = HashMap<String, SecretKey>()

    /** The current storage cipher; like the KeyStore, it releases a biometric key only after authentication. */
    fun createCipher(context: Context, cipher: Cipher?): StorageCipher {
        checkNotNull(cipher) { "User not authenticated" }
        return StorageCipher(keys.getOrPut(current, StorageCipher::newKey))
    }

    fun hasStoredKey() = saved in keys

    fun keyFor(context: Context) = KeyEntry(saved)

    /** One key's KeyStore entry. */
    inner class KeyEntry(private val alias: String) {
        fun delete() {
            keys.remove(alias)
        }
    }
}

/** Key cipher of the biometric app key: one in-memory AES/GCM key per storage name. */
class KeyCipher(private val key: SecretKey) {
    /** A cipher ready to wrap the app key, for the biometric prompt to authenticate. */
    fun wrappingCipher(context: Context): Cipher = Cipher.getInstance(GCM).apply { init(Cipher.ENCRYPT_MODE, key) }

    companion object {
        private val keys = HashMap<String, SecretKey>()

        fun forConfig(context: Context, config: StorageConfig) = KeyCipher(keys.getOrPut(config.name(), StorageCipher::newKey))
    }
}
