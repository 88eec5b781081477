/*
 * Checks the key-parameter roles of DynamicHolder, built here through h with four slots. They
 * assemble AES-CTR-HMAC keys and AES-GCM, AES-CTR, HPKE and HMAC parameters. Each returns null
 * with a logged reason when a slot is missing or inconsistent and throws when a size is out of
 * range. createSerialization checks a type URL against its prefix type and ID requirement.
 */
package app.session

import com.google.android.gms.internal.firebase_auth_api.*
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KeyParametersTest {
    private fun h(a: Any?, b: Any?, c: Any?, d: Any?) = DynamicHolder(a, b, c, d, 9, true)
    private fun logged(m: String) = ShadowLog.getLogs().any { m in it.msg }
    /**
     * key(n) gives n bytes of key material, and the tests vary only its size.
     */
    private fun key(n: Int) = AuthApi(SecretBytes(ByteArray(n)))
    private val gse = GeneralSecurityException::class.java

    @Test fun aesCtrHmacKey() {
        val p = AesCtrHmacAeadParameters(16, 32, Variant.e0)
        val k = h(p, key(16), key(32), 0x01020304).buildAesCtrHmacKey()!!
        // Variant e0 prefixes byte 1 and then the ID in big-endian order, f0 prefixes byte 0 and
        // then the ID (7 gives 0,0,0,0,7), and g0 adds no prefix.
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), k.outputPrefix)
        assertEquals(0x01020304, k.idRequirement)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 7), h(AesCtrHmacAeadParameters(16, 32, Variant.f0), key(16), key(32), 7).buildAesCtrHmacKey()!!.outputPrefix)
        assertEquals(0, h(AesCtrHmacAeadParameters(16, 32, Variant.g0), key(16), key(32), null).buildAesCtrHmacKey()!!.outputPrefix.size)
        // Each case returns null and logs the text beside it: missing parameters, missing key
        // material, AES key 32 against 16, HMAC key 16 against 32, a missing or unwanted ID for
        // the variant, and variant d0.
        for ((x, m) in listOf(
            h(null, null, null, null) to "without parameters",
            h(p, key(16), null, 1) to "without key material",
            h(p, key(32), key(16), null) to "AES key size mismatch",
            h(p, key(16), key(16), null) to "HMAC key size mismatch",
            h(p, key(16), key(32), null) to "without ID requirement with",
            h(AesCtrHmacAeadParameters(16, 32, Variant.g0), key(16), key(32), 1) to "with ID requirement with parameters without",
            h(AesCtrHmacAeadParameters(16, 32, Variant.d0), key(16), key(32), 1) to "Variant: LEGACY",
        )) { assertNull(x.buildAesCtrHmacKey()); assertTrue(m, logged(m)) }
    }

    @Test fun aesGcmAndCtrBuilders() {
        val b = h(null, null, null, Variant.e0)
        // After these calls the GCM parameters get IV size 12 and tag size 16 with key size 32.
        b.setKeySize(32); b.useDefaultIvSize(); b.resetToDefault()
        assertEquals(AesGcmParameters(32, 12, 16, Variant.e0), b.buildAesGcmKey())
        b.setIvSize(16)
        assertEquals(AesCtrParameters(32, 16, 16, Variant.e0), b.buildAesCtrKey())
        // IV size 16 is accepted and 8 throws, and key size 20 throws as well.
        assertThrows(gse) { b.setIvSize(8) }
        assertThrows(InvalidAlgorithmParameterException::class.java) { b.setKeySize(20) }
        // IV size and variant both missing: each builder reports the one it checks first.
        assertNull(h(16, null, 16, null).buildAesGcmKey()); assertTrue(logged("IV size is not set"))
        assertNull(h(16, null, 16, null).buildAesCtrKey()); assertTrue(logged("Variant is not set"))
    }

    @Test fun hpkeParams() {
        assertEquals(HpkeParameters(KemId.h, KdfId.d, AeadId.b, Variant.e0), h(KemId.h, KdfId.d, AeadId.b, Variant.e0).buildHpkeParams())
        assertNotNull(h(KemId.g, KdfId.e, AeadId.b, Variant.e0).buildHpkeParams())
        // KemId.h is rejected with KdfId.e and the log names X-Wing, while KemId.g accepts
        // KdfId.e.
        assertNull(h(KemId.h, KdfId.e, AeadId.b, Variant.e0).buildHpkeParams()); assertTrue(logged("X-Wing"))
        assertNull(h(KemId.h, KdfId.d, null, Variant.e0).buildHpkeParams()); assertTrue(logged("AEAD parameter is not set"))
    }

    @Test fun hmacKey() {
        assertEquals(HmacParameters(16, 64, Variant.e0, HashType.f), h(16, 64, HashType.f, Variant.e0).buildHmacKey())
        // Key size 15 throws InvalidAlgorithmParameterException, and tag size 9, or tag size 21
        // with HashType.b, throws GeneralSecurityException.
        assertThrows(InvalidAlgorithmParameterException::class.java) { h(15, 10, HashType.d, Variant.e0).buildHmacKey() }
        assertThrows(gse) { h(16, 9, HashType.d, Variant.e0).buildHmacKey() }
        assertThrows(gse) { h(16, 21, HashType.b, Variant.e0).buildHmacKey() }
        for ((x, m) in listOf(
            h(null, 10, HashType.d, Variant.e0) to "key size is not set",
            h(16, 10, null, Variant.e0) to "hash type is not set",
            h(16, 10, HashType.a, Variant.e0) to "unknown hash type",
        )) { assertNull(x.buildHmacKey()); assertTrue(m, logged(m)) }
    }

    @Test fun createSerialization() {
        val v = SerializedValue(byteArrayOf(1))
        // The result has role 7 and holds the type URL, prefix type, variant, value and ID
        // requirement in its five slots.
        val s = MultiRoleHandler.createSerialization("type.googleapis.com/k", v, Variant.g0, OutputPrefixType.c, 5)!!
        assertEquals(listOf("type.googleapis.com/k", OutputPrefixType.c, Variant.g0, v, 5), listOf(s.primary, s.secondary, s.tertiary, s.quaternary, s.quinary))
        assertEquals(7, s.role)
        // Prefix type e needs a null ID requirement and type c needs a non-null one, and either
        // mismatch throws.
        assertNotNull(MultiRoleHandler.createSerialization("t", v, Variant.g0, OutputPrefixType.e, null))
        assertThrows(gse) { MultiRoleHandler.createSerialization("t", v, Variant.g0, OutputPrefixType.e, 1) }
        assertThrows(gse) { MultiRoleHandler.createSerialization("t", v, Variant.g0, OutputPrefixType.c, null) }
        // A space at index 1 is rejected with a message giving its position.
        val e = assertThrows(gse) { MultiRoleHandler.createSerialization("a b", v, Variant.g0, OutputPrefixType.c, 1) }
        assertEquals("typeURL a b contains non-ascii character at position 1", e.message)
    }
}
