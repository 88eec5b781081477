/*
 * Value types for sign-in and second factors. Both assertion kinds expose a one-time code through
 * MultiFactorAssertion: a phone assertion reads its credential's SMS code, while a TOTP assertion
 * holds its code directly. The fromJson factories rebuild enrolled factors and passkeys from
 * stored JSON objects.
 */
package authmodel

import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

/** An auth failure with its backend error code, e.g. "ERROR_INVALID_VERIFICATION_CODE". */
class AuthError(val errorCode: String, message: String?) : Exception(message)

/** Takes a finished sign-in: the uid becomes [auth]'s signed-in user. */
class AuthResultCallback(private val auth: FirebaseAuth) {
    fun onSignedIn(uid: String) {
        auth.uid = uid
    }
}

/** The phone verification a new second factor was enrolled with. */
class FactorInfo(val sessionInfo: String, val code: String)

/** Proof of a second factor: the one-time [code] it carries. */
interface MultiFactorAssertion {
    val code: String
}

/** A phone credential: the verification id of the sent SMS and the code it held. */
class PhoneCredential(val verificationId: String, val smsCode: String) {
    companion object {
        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneCredential(verificationId, smsCode)
    }
}

/** A second factor proven by an SMS code. */
class PhoneMultiFactorAssertion(val credential: PhoneCredential) : MultiFactorAssertion {
    override val code get() = credential.smsCode
}

/** A second factor proven by a TOTP one-time password for the enrollment [enrollmentId]. */
class TotpMultiFactorAssertion(val enrollmentId: String, override val code: String) : MultiFactorAssertion

/** An enrolled phone second factor of a stored user. */
class PhoneFactor(val uid: String, val phoneNumber: String) {
    companion object {
        @JvmStatic
        fun fromJson(obj: JSONObject) = PhoneFactor(obj.getString("uid"), obj.getString("phoneNumber"))
    }
}

/** An enrolled TOTP second factor of a stored user. */
class TotpFactor(val uid: String, val displayName: String?) {
    companion object {
        @JvmStatic
        fun fromJson(obj: JSONObject) = TotpFactor(obj.getString("uid"), obj.optString("displayName", null))
    }
}

/** A passkey of a stored user. */
class PasskeyInfo(val name: String, val credentialId: String) {
    companion object {
        @JvmStatic
        fun fromJson(obj: JSONObject) = PasskeyInfo(obj.getString("name"), obj.getString("credentialId"))
    }
}
