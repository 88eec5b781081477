// Stand-in for the Firebase Auth library's account requests, replies and profile values (plain values).
package com.google.android.gms.internal.firebase_auth_api

import com.google.android.gms.common.api.Status
import org.json.JSONException
import org.json.JSONObject

/** A reply from the auth backend. */
interface i0_2

/** Receives a backend reply, or the failure message in its place. */
interface p0_2 {
    fun o(response: i0_2)

    fun zza_2(message: String)
}

/** The caller's end of an account call: keeps its outcome (updated user, reply or failure status). */
class a0_2 {
    @JvmField
    var outcome: Any? = null

    fun n(token: s1_2, profile: p1_2) {
        outcome = token to profile
    }

    fun c(reply: i0_2) {
        outcome = reply
    }

    fun a(status: Status) {
        outcome = status
    }
}

/** A token pair: refresh token [a], ID token [b], lifetime [e] in seconds, token type [d]. */
class s1_2(@JvmField val a: String?, @JvmField val b: String?, @JvmField val e: Long?, @JvmField val d: String?) : i0_2 {
    companion object {
        /** Reads a cached token state; unreadable JSON throws [f_2]. */
        @JvmStatic
        fun h(json: String): s1_2 = try {
            val o = JSONObject(json)
            s1_2(o.getString("refresh_token"), o.getString("access_token"), o.optLong("expires_in"), o.optString("token_type"))
        } catch (e: JSONException) {
            throw f_2(e)
        }
    }
}

/** The library's parse failure. */
class f_2(cause: Throwable) : Exception(cause)

/** A list of values (attribute names, provider ids or users). */
class o1 {
    @JvmField
    val a = ArrayList<Any?>()
}

/** An account-update reply: linked providers [b], new ID token [c], refresh token [d], lifetime [e]. */
class c2_2(@JvmField val b: o1?, @JvmField val c: String?, @JvmField val d: String?, @JvmField val e: Long?) : i0_2

/** An account-lookup reply; [a] lists the users found. */
class n1(@JvmField val a: o1) : i0_2

/** Shared empty values. */
object c1_2 {
    @JvmField
    val b: List<Any?> = emptyList()
}

/** Passkey values; [e] stands for "no passkeys". */
object v4_2 {
    @JvmField
    val e = c1_2.b
}

/** A user's profile: email [b], display name [d], photo URL [e], passkeys [m], linked providers [f]. */
class p1_2 {
    @JvmField var b: String? = null
    @JvmField var d: String? = null
    @JvmField var e: String? = null
    @JvmField var m = v4_2.e
    @JvmField var f = o1()
}

/** An account-update request: ID token [b], name [c], email [d], passkey [e], photo [X], deleted attributes [Z], links [d0]. */
class a2_2(val kind: Int) {
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var d: String? = null
    @JvmField var e: String? = null
    @JvmField var X: String? = null
    @JvmField val Z = o1()
    @JvmField val d0 = o1()
}

/** A key-serialization registry's four maps. */
class bb(
    @JvmField val a: Map<Any?, Any?>,
    @JvmField val b: Map<Any?, Any?>,
    @JvmField val c: Map<Any?, Any?>,
    @JvmField val d: Map<Any?, Any?>,
)
