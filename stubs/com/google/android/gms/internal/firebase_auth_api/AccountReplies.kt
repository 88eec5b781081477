// Stand-in for the Firebase Auth library's account requests, replies and profile values (plain values).
package com.google.android.gms.internal.firebase_auth_api

import com.google.android.gms.common.api.Status
import org.json.JSONException
import org.json.JSONObject

/** A reply from the auth backend. */
interface AuthResponse

/** Receives a backend reply, or the failure message in its place. */
interface ResponseCallback {
    fun onResponse(response: AuthResponse)

    fun onFailure(message: String)
}

/** The caller's end of an account call: keeps its outcome (updated user, reply or failure status). */
class ApiCallback {
    @JvmField
    var outcome: Any? = null

    fun onUserUpdated(token: TokenResponse, profile: AccountInfo) {
        outcome = token to profile
    }

    fun onResponse(reply: AuthResponse) {
        outcome = reply
    }

    fun onFailure(status: Status) {
        outcome = status
    }
}

/** A token pair: [refreshToken], [idToken], lifetime [expiresIn] in seconds, [tokenType]. */
class TokenResponse(
    @JvmField val refreshToken: String?,
    @JvmField val idToken: String?,
    @JvmField val expiresIn: Long?,
    @JvmField val tokenType: String?,
) : AuthResponse {
    companion object {
        /** Reads a cached token state; unreadable JSON throws [ParseException]. */
        @JvmStatic
        fun fromJson(json: String): TokenResponse = try {
            val o = JSONObject(json)
            TokenResponse(o.getString("refresh_token"), o.getString("access_token"), o.optLong("expires_in"), o.optString("token_type"))
        } catch (e: JSONException) {
            throw ParseException(e)
        }
    }
}

/** The library's parse failure. */
class ParseException(cause: Throwable) : Exception(cause)

/** A list of values (attribute names, provider ids or users). */
class ValueList {
    @JvmField
    val a = ArrayList<Any?>()
}

/** An account-update reply: linked providers [b], new ID token [c], refresh token [d], lifetime [e]. */
class UpdateAccountResponse(@JvmField val b: ValueList?, @JvmField val c: String?, @JvmField val d: String?, @JvmField val e: Long?) : AuthResponse

/** An account-lookup reply; [users] lists the users found. */
class LookupResponse(@JvmField val users: ValueList) : AuthResponse

/** Shared empty values. */
object ImmutableLists {
    @JvmField
    val EMPTY: List<Any?> = emptyList()
}

/** Passkey values; [NONE] stands for "no passkeys". */
object Passkeys {
    @JvmField
    val NONE = ImmutableLists.EMPTY
}

/** A user's profile: email [b], display name [d], photo URL [e], passkeys [m], linked providers [f]. */
class AccountInfo {
    @JvmField var b: String? = null
    @JvmField var d: String? = null
    @JvmField var e: String? = null
    @JvmField var m = Passkeys.NONE
    @JvmField var f = ValueList()
}

/** An account-update request: ID token [b], name [c], email [d], passkey [e], photo [X], [deleteAttributes], [links]. */
class UpdateAccountRequest(val kind: Int) {
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var d: String? = null
    @JvmField var e: String? = null
    @JvmField var X: String? = null
    @JvmField val deleteAttributes = ValueList()
    @JvmField val links = ValueList()
}

/** A key-serialization registry's four maps. */
class SerializationRegistry(
    @JvmField val a: Map<Any?, Any?>,
    @JvmField val b: Map<Any?, Any?>,
    @JvmField val c: Map<Any?, Any?>,
    @JvmField val d: Map<Any?, Any?>,
)
