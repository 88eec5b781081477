/*
 * Builds an encrypted key-value store on SharedPreferences. Values live Base64-encoded in one
 * preference file, while a second file holds the wrapped app key and the name of the current
 * cipher algorithm. ResultCallback carries each step's outcome. BiometricMigration reads a
 * storage's context, factory, files and cipher so that a migration can re-encrypt every entry
 * through encryptAll. shouldRetry is the error policy: with resetOnError it wipes the values and
 * replaces the cipher key before the caller retries once.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipherFactory
import keysets.KeyHandle
import java.nio.charset.Charset
import javax.crypto.Cipher

/** Outcome of a storage or migration step; a failed biometric prompt counts as an error. */
interface ResultCallback {
    fun onSuccess(result: Any?)

    /**
     * The default does nothing, so implementers that ignore errors need not override it.
     */
    fun onError(error: Exception) {}

    fun onAuthenticationFailed(exception: Exception) = onError(exception)
}

/** Who waits for a migration. */
typealias MigrationCallback = ResultCallback

/** The host's pending method call. */
typealias PendingResult = ResultCallback

/** Sink for values a step receives but does not use. */
object Results {
    fun accept(value: Any?) = Unit

    fun discard(value: Any?) = Unit
}

/** Where a storage's preference file is: named after the storage unless a file override is set. */
class StorageConfig(private val storageName: String, private val fileOverride: String? = null) {
    fun name() = storageName

    fun hasOverride() = fileOverride != null

    /**
     * Throws NullPointerException when no override is set, so check hasOverride first.
     */
    fun overrideFile() = PrefsFile(fileOverride!!)

    /**
     * Builds a file reference for any name, whether or not an override is set.
     */
    fun fileFor(name: String) = PrefsFile(name)

    /** A preference file by name. */
    class PrefsFile(private val name: String) {
        fun fileName() = name
    }
}

/** A migration of the stored data to a biometric cipher: its storage, its backup and who waits for it. */
class BiometricMigration(val storage: SecureStorage, val callback: ResultCallback, val backupKey: String) {
    /**
     * These getters read the storage's fields on every access rather than keeping copies.
     */
    val context get() = storage.context
    val cipherFactory get() = storage.cipherFactory
    val preferences get() = storage.preferences
    val markers get() = storage.keyPreferences
    /**
     * Delegates to the storage's property, so an assignment here replaces the storage's own
     * cipher.
     */
    var storageCipher: StorageCipher by storage::storageCipher

    companion object {
        fun reencryptAll(entries: Map<String, String>, preferences: SharedPreferences, cipher: StorageCipher) =
            SecureStorage.encryptAll(entries, preferences, cipher)
    }
}

/** Encrypted values in SharedPreferences, with a key file that also holds the algorithm markers. */
class SecureStorage(val context: Context, val options: Options, val cipherFactory: StorageCipherFactory, var storageCipher: StorageCipher) {
    /**
     * The file names are fixed, so every SecureStorage in the process shares these two app-private
     * files.
     */
    val preferences: SharedPreferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
    val keyPreferences: SharedPreferences = context.getSharedPreferences("FlutterSecureKeyStorage", Context.MODE_PRIVATE)

    /** resetOnError deletes all data after a failure; keyPrefix starts the storage's own keys. */
    class Options(val resetOnError: Boolean, val keyPrefix: String, private val biometric: Boolean) {
        fun usesBiometrics() = biometric
    }

    /** Deletes every stored value and reports the outcome; the call handle is the host's. */
    fun deleteAll(call: KeyHandle?, callback: ResultCallback?) {
        // commit writes synchronously and returns whether it succeeded, so the callback reports
        // the real outcome. Either callback may be null, as when shouldRetry calls this.
        if (preferences.edit().clear().commit()) callback?.onSuccess(null) else callback?.onError(Exception("Failed to delete all data"))
    }

    /**
     * Records the factory's current algorithm name under MARKER; apply writes asynchronously.
     */
    fun updateAlgorithmMarkers(markers: SharedPreferences) = markers.edit().putString(MARKER, cipherFactory.current).apply()

    /** Runs an operation that needs the cipher; the prompt is the host's, so the handler gets the cipher at once. */
    fun runWithCipher(cipher: Cipher, handler: ResultCallback) = handler.onSuccess(cipher)

    companion object {
        val CHARSET: Charset = Charsets.UTF_8
        // Key in the key file under which updateAlgorithmMarkers stores the algorithm name.
        const val MARKER = "FlutterSecureSAlgorithmStorage"
        // Key in the key file under which CompositeHandler stores the wrapped app key.
        const val APP_KEY = "BVGhinzTuxvS8tUBjn2M8GDVmtnQcMTBoE5CzLEWgkL2bQDduRWITXxENBDrG"

        /** Encrypts every entry and writes them in one go, so a failure writes nothing. */
        fun encryptAll(entries: Map<*, *>, preferences: SharedPreferences, cipher: StorageCipher) {
            val editor = preferences.edit()
            // Each value is UTF-8 encoded, encrypted, then Base64-encoded with DEFAULT flags,
            // which break lines every 76 characters. A non-String key or value throws
            // ClassCastException at that entry.
            for ((k, v) in entries) editor.putString(k as String, Base64.encodeToString(cipher.encrypt((v as String).toByteArray(CHARSET)), Base64.DEFAULT))
            editor.apply()
        }

        /** With resetOnError the storage is reset (data deleted, fresh cipher key) and the operation may run once more. */
        fun shouldRetry(storage: SecureStorage, operation: String, key: String?, error: Exception): Boolean {
            // Returns false at once and leaves the data and the key untouched.
            if (!storage.options.resetOnError) return false
            Log.w("FlutterSecureStorage", "$operation failed for $key; resetting storage to retry once", error)
            // Null callbacks mean the outcome of the clear is not reported anywhere.
            storage.deleteAll(null, null)
            // Values encrypted under the replaced key cannot be read with the new one, and the
            // clear just above removes them first.
            storage.storageCipher.key = StorageCipher.newKey()
            // true only permits the caller to retry; this method runs nothing again itself.
            return true
        }
    }
}
