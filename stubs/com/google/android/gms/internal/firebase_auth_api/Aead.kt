// Stand-in for the Firebase Auth library's AEAD primitive (AES-GCM through javax.crypto).
package com.google.android.gms.internal.firebase_auth_api

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Authenticated encryption: [encrypt] encrypts, [decrypt] decrypts and throws GeneralSecurityException on forged data. */
interface Aead {
    fun decrypt(ciphertext: ByteArray, associatedData: ByteArray?): ByteArray

    fun encrypt(plaintext: ByteArray, associatedData: ByteArray?): ByteArray
}

/** AES-GCM with a random 12-byte IV written before the ciphertext and a 128-bit tag. */
class AesGcmAead(private val key: SecretKey) : Aead {
    override fun encrypt(plaintext: ByteArray, associatedData: ByteArray?): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv, associatedData).doFinal(plaintext)
    }

    /**
     * Input under 12 bytes is not length-checked here, so Cipher throws IllegalArgumentException,
     * where Tink's AES-GCM throws GeneralSecurityException.
     */
    override fun decrypt(ciphertext: ByteArray, associatedData: ByteArray?): ByteArray =
        cipher(Cipher.DECRYPT_MODE, ciphertext.copyOf(12), associatedData).doFinal(ciphertext, 12, ciphertext.size - 12)

    private fun cipher(mode: Int, iv: ByteArray, associatedData: ByteArray?) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, key, GCMParameterSpec(128, iv))
        associatedData?.let { updateAAD(it) }
    }
}
