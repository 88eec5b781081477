// Stand-in for the Firebase Auth library's AEAD primitive (AES-GCM through javax.crypto).
package com.google.android.gms.internal.firebase_auth_api

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Authenticated encryption: [c] encrypts, [b] decrypts and throws GeneralSecurityException on forged data. */
interface a5_2 {
    fun b(ciphertext: ByteArray, associatedData: ByteArray?): ByteArray

    fun c(plaintext: ByteArray, associatedData: ByteArray?): ByteArray
}

/** AES-GCM with a random 12-byte IV written before the ciphertext and a 128-bit tag. */
class AesGcmAead(private val key: SecretKey) : a5_2 {
    override fun c(plaintext: ByteArray, associatedData: ByteArray?): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv, associatedData).doFinal(plaintext)
    }

    override fun b(ciphertext: ByteArray, associatedData: ByteArray?): ByteArray =
        cipher(Cipher.DECRYPT_MODE, ciphertext.copyOf(12), associatedData).doFinal(ciphertext, 12, ciphertext.size - 12)

    private fun cipher(mode: Int, iv: ByteArray, associatedData: ByteArray?) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, key, GCMParameterSpec(128, iv))
        associatedData?.let { updateAAD(it) }
    }
}
