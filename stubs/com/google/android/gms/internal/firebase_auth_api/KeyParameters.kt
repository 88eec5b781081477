// Stand-in for Tink's key parameters, keys and output prefixes as shaded into Firebase Auth.
package com.google.android.gms.internal.firebase_auth_api

import java.nio.ByteBuffer

/** Secret key bytes. */
class SecretBytes(@JvmField val bytes: ByteArray)

/** Serialized value of a key serialization. */
class SerializedValue(@JvmField val bytes: ByteArray)

/** Key variant, deciding the output prefix; also the key material type of a serialization. */
enum class Variant(private val label: String) {
    e0("TINK"), f0("CRUNCHY"), d0("LEGACY"), g0("NO_PREFIX");

    override fun toString() = label
}

/** Output prefix type of a serialized key: c TINK, d LEGACY, e RAW, f CRUNCHY. */
enum class OutputPrefixType { c, d, e, f }

/** HMAC hash type: a unknown, b SHA1, c SHA224, d SHA256, e SHA384, f SHA512. */
enum class HashType { a, b, c, d, e, f }

/** HPKE KEM: g DHKEM-X25519-HKDF-SHA256, h X-Wing. */
enum class KemId { g, h }

/** HPKE KDF: d HKDF-SHA256, e HKDF-SHA384. */
enum class KdfId { d, e }

/** HPKE AEAD: b AES-128-GCM. */
enum class AeadId { b }

/** AES-CTR-HMAC AEAD parameters: the AES and HMAC key sizes in bytes, and the [variant]. */
class AesCtrHmacAeadParameters(@JvmField val aesKeySizeBytes: Int, @JvmField val hmacKeySizeBytes: Int, @JvmField val variant: Variant) {
    /** Keys of every variant but NO_PREFIX carry an ID. */
    fun hasIdRequirement() = variant != Variant.g0
}

/** AES-GCM parameters. */
data class AesGcmParameters(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: Variant)

/** AES-CTR parameters. */
data class AesCtrParameters(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: Variant)

/** HMAC parameters. */
data class HmacParameters(val keySize: Int?, val tagSize: Int?, val variant: Variant?, val hashType: HashType?)

/** HPKE parameters. */
data class HpkeParameters(val kem: KemId?, val kdf: KdfId?, val aead: AeadId?, val variant: Variant?)

/** AES-CTR-HMAC AEAD key: parameters, both keys (AuthApi holding a SecretBytes), output prefix and ID. */
class AesCtrHmacAeadKey(val params: AesCtrHmacAeadParameters?, val aesKey: AuthApi?, val hmacKey: AuthApi?, val outputPrefix: ByteArray, val idRequirement: Int?)

/** Output prefixes: [EMPTY_PREFIX], [legacyPrefix] (0x00 then the ID), [tinkPrefix] (0x01 then the ID). */
object OutputPrefixes {
    @JvmField
    val EMPTY_PREFIX = ByteArray(0)

    fun legacyPrefix(id: Int?) = prefix(0, id!!)

    fun tinkPrefix(id: Int?) = prefix(1, id!!)

    private fun prefix(version: Int, id: Int) = ByteBuffer.allocate(5).put(version.toByte()).putInt(id).array()
}
