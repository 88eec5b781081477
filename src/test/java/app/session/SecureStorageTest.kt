/*
 * Checks the secure-storage callback roles, each reporting through a ResultCallback. They write an
 * encrypted value, migrate stored data after a cipher change, move storage to a biometric cipher
 * and recover a stored app key. R records every result and error in arrival order, so tests index
 * into got. Stored values are checked by decrypting them directly with AES/GCM.
 */
package app.session

import android.content.Context
import android.util.Base64
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipherFactory
import java.security.InvalidKeyException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    class R : ResultCallback {
        val got = ArrayList<Any?>()
        override fun onSuccess(result: Any?) { got += result }
        override fun onError(error: Exception) { got += error }
    }
    val ctx = RuntimeEnvironment.getApplication()
    val f = StorageCipherFactory("new", "old")
    val old = StorageCipher(StorageCipher.newKey())
    val r = R()
    val e = Exception()
    val gcm get() = Cipher.getInstance("AES/GCM/NoPadding")
    fun st(reset: Boolean = false, c: StorageCipher = old) = SecureStorage(ctx, SecureStorage.Options(reset, "p_", true), f, c)
    /**
     * Decodes the Base64 value under k and decrypts it in mode 2, Cipher.DECRYPT_MODE, taking the
     * first 12 bytes as the IV and the rest as ciphertext with a 128-bit tag.
     */
    fun dec(c: StorageCipher, s: SecureStorage) = Base64.decode(s.preferences.getString("k", null), Base64.DEFAULT)
        .let { String(gcm.apply { init(2, c.key, GCMParameterSpec(128, it, 0, 12)) }.doFinal(it, 12, it.size - 12)) }
    fun err(i: Int) = r.got[i] as Exception

    @Test fun write() {
        val s = st()
        DynamicHolder(s, "k", "v", r).onSuccess(old)
        assertEquals(listOf(null), r.got); assertEquals("v", dec(old, s))
    }
    @Test fun writeRetriesOnceAfterReset() {
        // With reset set, a write through the keyless cipher b clears the preferences and retries
        // once, after which the value decrypts with b. Without reset, the InvalidKeyException is
        // reported.
        val b = StorageCipher(null); val s = st(true, b)
        s.preferences.edit().putString("x", "1").commit()
        DynamicHolder(s, "k", "v", r).onSuccess(b)
        DynamicHolder(st(), "k", "v", r).onSuccess(StorageCipher(null))
        assertNull(r.got[0]); assertFalse(s.preferences.contains("x")); assertEquals("v", dec(b, s)); assertTrue(err(1) is InvalidKeyException)
    }
    @Test fun writeReportsRetryError() {
        val c = object : StorageCipher(null) { var n = 0; override fun encrypt(data: ByteArray): ByteArray = throw IllegalStateException("try ${++n}") }
        // encrypt always throws, and only the second attempt's error, try 2, is reported, so there
        // is exactly one retry.
        DynamicHolder(st(true), "k", "v", r).onSuccess(c); assertEquals(listOf("try 2"), r.got.map { (it as Exception).message })
    }
    @Test fun writeError() {
        DynamicHolder(st(), "k", "v", r).onError(e); assertSame(e, r.got[0])
    }
    @Test fun dataMigration() {
        // onSuccess reports null. onError without reset wraps e in an error naming (AES), while
        // with reset it clears the preferences and reports null.
        DynamicHolder(st(), r, null, "AES", 0).onSuccess(null)
        DynamicHolder(st(), r, null, "AES", 0).onError(e)
        val s = st(true); s.preferences.edit().putString("k", "v").commit()
        DynamicHolder(s, r, null, "AES", 0).onError(e)
        assertNull(r.got[0]); assertTrue(err(1).message!!.contains("(AES)")); assertSame(e, err(1).cause)
        assertNull(r.got[2]); assertTrue(s.preferences.all.isEmpty())
    }
    @Test fun biometricMigration() {
        // The old key is registered with the factory under old.
        f.keys["old"] = old.key!!
        val s = st(); s.preferences.edit().putString("p_bk", "b").commit(); s.keyPreferences.edit().putString("bk", "old").commit()
        DynamicHolder(BiometricMigration(s, r, "bk"), gcm, hashMapOf("k" to "v"), old, 1).onSuccess(null)
        // On success the data is re-encrypted with a fresh cipher. The p_bk backup, the bk key
        // entry, the factory's old key and old's own key are all dropped, and MARKER is set to
        // new.
        assertEquals(listOf(null), r.got); assertNotSame(old, s.storageCipher); assertEquals("v", dec(s.storageCipher, s))
        assertFalse(s.preferences.contains("p_bk") || s.keyPreferences.contains("bk") || "old" in f.keys); assertNull(old.key)
        assertEquals("new", s.keyPreferences.getString(SecureStorage.MARKER, null))
    }
    @Test fun biometricMigrationFailureKeepsCipherAndBackup() {
        val s = st(); s.preferences.edit().putString("p_bk", "b").commit()
        // A null cipher reports IllegalStateException and leaves both the old cipher and the p_bk
        // backup in place.
        DynamicHolder(BiometricMigration(s, r, "bk"), null, hashMapOf("k" to "v"), old, 1).onSuccess(null)
        assertTrue(err(0) is IllegalStateException); assertSame(old, s.storageCipher); assertTrue(s.preferences.contains("p_bk"))
    }
    @Test fun biometricMigrationCancelled() {
        DynamicHolder(BiometricMigration(st(), r, "bk"), null, null, null, 1).onError(e)
        assertEquals("Migration cancelled: Second biometric authentication failed", err(0).message); assertSame(e, err(0).cause)
    }
    @Test fun appKeyRecovery() {
        // w wraps r, so results from the recovery holders arrive in the same got list.
        val w = CompositeHandler(0).apply { primaryValue = r }; val s = st(); val k = byteArrayOf(1, 2, 3); val c = gcm.apply { init(1, old.key) }
        ctx.getSharedPreferences("old", Context.MODE_PRIVATE).edit().putString(SecureStorage.APP_KEY, Base64.encodeToString(c.doFinal(k), Base64.DEFAULT)).commit()
        // The app key was encrypted with old's key into the prefs file old. Decrypting with a
        // cipher set to the same IV yields k and copies APP_KEY into keyPreferences.
        DynamicHolder(s, StorageConfig("old"), gcm.apply { init(2, old.key, GCMParameterSpec(128, c.iv)) }, w, 3).onSuccess(null)
        // With StorageConfig old and none, the lookup finds no app key and reports that.
        DynamicHolder(s, StorageConfig("old", "none"), gcm, w, 3).onSuccess(null)
        DynamicHolder(s, null, null, w, 3).onError(e)
        assertArrayEquals(k, r.got[0] as ByteArray); assertTrue(s.keyPreferences.contains(SecureStorage.APP_KEY))
        assertEquals("No biometric app key found to recover", err(1).message); assertSame(e, r.got[2])
    }
    @Test fun cipherHolder() {
        val c = gcm; assertSame(c, DynamicHolder(c).secondaryValue)
    }
    @Test fun toBiometric() {
        val s = st()
        // Role 0 of MultiRoleHandler re-encrypts the data map under a fresh cipher and reports
        // null.
        MultiRoleHandler(BiometricMigration(s, r, "bk"), gcm, hashMapOf("k" to "v"), s.preferences, r, 0).onSuccess(null)
        assertEquals(listOf(null), r.got); assertNotSame(old, s.storageCipher); assertEquals("v", dec(s.storageCipher, s))
    }
    @Test fun toBiometricDenied() {
        MultiRoleHandler(null, null, null, null, r, 0).onAuthenticationFailed(e)
        assertEquals("Migration cancelled: Biometric authentication failed", err(0).message); assertSame(e, err(0).cause)
    }
}
