// Stand-in for Tink's key parameters, keys and output prefixes as shaded into Firebase Auth.
package com.google.android.gms.internal.firebase_auth_api

import java.nio.ByteBuffer

/** Secret key bytes. */
class e_2(@JvmField val a: ByteArray)

/** Serialized value of a key serialization. */
class y2_2(@JvmField val a: ByteArray)

/** Key variant, deciding the output prefix; also the key material type of a serialization. */
enum class f5_2(private val label: String) {
    e0("TINK"), f0("CRUNCHY"), d0("LEGACY"), g0("NO_PREFIX");

    override fun toString() = label
}

/** Output prefix type of a serialized key: c TINK, d LEGACY, e RAW, f CRUNCHY. */
enum class n5_2 { c, d, e, f }

/** HMAC hash type: a unknown, b SHA1, c SHA224, d SHA256, e SHA384, f SHA512. */
enum class jb { a, b, c, d, e, f }

/** HPKE KEM: g DHKEM-X25519-HKDF-SHA256, h X-Wing. */
enum class l8_2 { g, h }

/** HPKE KDF: d HKDF-SHA256, e HKDF-SHA384. */
enum class k8_2 { d, e }

/** HPKE AEAD: b AES-128-GCM. */
enum class j8 { b }

/** AES-CTR-HMAC AEAD parameters: [a] AES and [b] HMAC key size in bytes, [e] variant. */
class b6_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val e: f5_2) {
    /** Keys of every variant but NO_PREFIX carry an ID. */
    fun a() = e != f5_2.g0
}

/** AES-GCM parameters. */
data class e6_2(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: f5_2)

/** AES-CTR parameters. */
data class h6_2(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: f5_2)

/** HMAC parameters. */
data class kb(val keySize: Int?, val tagSize: Int?, val variant: f5_2?, val hashType: jb?)

/** HPKE parameters. */
data class m8_2(val kem: l8_2?, val kdf: k8_2?, val aead: j8?, val variant: f5_2?)

/** AES-CTR-HMAC AEAD key: parameters, both keys (AuthApi holding an e_2), output prefix and ID. */
class x5_2(val params: b6_2?, val aesKey: AuthApi?, val hmacKey: AuthApi?, val outputPrefix: ByteArray, val idRequirement: Int?)

/** Output prefixes: [a] empty, a(id) legacy (0x00 then the ID), b(id) Tink (0x01 then the ID). */
object ma_2 {
    @JvmField
    val a = ByteArray(0)

    fun a(id: Int?) = prefix(0, id!!)

    fun b(id: Int?) = prefix(1, id!!)

    private fun prefix(version: Int, id: Int) = ByteBuffer.allocate(5).put(version.toByte()).putInt(id).array()
}
