// Stand-in for the Firebase Auth library's backend client: requests answered by an in-memory endpoint table (no network).
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import android.content.pm.PackageManager
import android.util.SparseArray
import app.session.Dispatcher
import app.session.MultiRoleHandler
import appcore.FirebaseAppHandle
import authmodel.AuthResultCallback
import authmodel.FactorInfo
import authmodel.MultiFactorAssertion
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.SecretKey
import keysets.KeyHandle
import org.json.JSONObject
import support.StatusFactory

/** The endpoints of one API key [f]; [b] posts to them. */
class j0_2(@JvmField val b: EndpointClient, @JvmField val f: String?)

/** Builds endpoint URLs; [b] runs the posts. */
class EndpointClient(@JvmField val b: Dispatcher) {
    fun l(path: String, apiKey: String?) = "https://identitytoolkit.googleapis.com$path?key=$apiKey"
}

/** An auth API handle ([b] is its j0_2) or, for key builders, key material ([b] holds the key bytes). */
class l9_2(@JvmField val b: Any?) {
    /** Finalizes an MFA enrollment; the reply or the failure goes to [callback]. */
    fun A(request: f1_2, callback: a0_2?) = post("/accounts/mfaEnrollment:finalize", request, KeyHandle(17, null, callback), u2_2())

    private fun post(path: String, request: Any?, callback: p0_2, parser: (JSONObject) -> i0_2) {
        val api = b as j0_2
        h5_2.B(api.b.l(path, api.f), request, callback, parser, api.b.b)
    }

    companion object {
        /** Sends [request] as [token]'s account update; a role-3 handler merges the reply into [profile]. */
        @JvmStatic
        fun x(action: a0_2, callback: p0_2, profile: p1_2, token: s1_2, request: a2_2, api: l9_2) {
            request.b = token.b
            api.post("/accounts:update", request, MultiRoleHandler(action, callback, profile, token, request, api), ::updateReply)
        }
    }
}

/** Reads an account-update reply. */
private fun updateReply(json: JSONObject): c2_2 {
    val providers = o1()
    json.optJSONArray("providerUserInfo")?.let {
        for (i in 0 until it.length()) providers.a.add(it.getJSONObject(i).getString("providerId"))
    }
    return c2_2(providers, json.optString("idToken"), json.optString("refreshToken"), json.optLong("expiresIn"))
}

/** Reads a token reply (MFA enrollment finalized or withdrawn). */
class u2_2 : (JSONObject) -> i0_2 {
    override fun invoke(json: JSONObject) =
        s1_2(json.optString("refreshToken"), json.optString("idToken"), json.optLong("expiresIn"), null)
}

/** Static entry points: the AEAD config [b] (filled by [y]) and the request poster [B]. */
object h5_2 {
    /** Primitive factories by primitive type. */
    @JvmField
    val b = HashMap<Class<*>, (SecretKey) -> Any>()

    /** The in-memory backend: by request path, what answers a request with a JSON reply body. */
    @JvmField
    val endpoints = HashMap<String, (Any?) -> JSONObject>()

    @JvmStatic
    fun y() {
        b[a5_2::class.java] = ::AesGcmAead
    }

    /** Posts [request] on [dispatcher]; the parsed reply, or the reply's error message, goes to [callback]. */
    @JvmStatic
    fun B(url: String, request: Any?, callback: p0_2, parser: (JSONObject) -> i0_2, dispatcher: Dispatcher) = dispatcher.execute {
        val reply = endpoints.getValue(URI(url).path)(request)
        val error = reply.optJSONObject("error")
        if (error != null) callback.zza_2(error.getString("message")) else callback.o(parser(reply))
    }
}

/** An MFA withdraw request: ID token [b], tenant [c], enrollment to withdraw [d]. */
class e1_2(val kind: Int, @JvmField val b: String?, @JvmField val c: String?, @JvmField val d: String?)

/** An MFA enrollment finalize request: the verified factor [a], ID token [b], tenant [c]. */
class f1_2(@JvmField val a: FactorInfo?, @JvmField val b: String?, @JvmField val c: String?)

/** A link flow's callback on the API [d]: the reply or the failure goes to [action]. */
class j_2(@JvmField val d: l9_2, private val action: a0_2) : p0_2 {
    override fun o(response: i0_2) = action.c(response)

    override fun zza_2(message: String) = action.a(StatusFactory.fromMessage(message))
}

/** A sign-in request: its app, the callback [e] that takes the signed-in uid, the user [d] it signs in again. */
abstract class l0_2 {
    @JvmField var app: FirebaseAppHandle? = null
    @JvmField var e: AuthResultCallback? = null
    @JvmField var d: Any? = null

    fun f(app: FirebaseAppHandle) {
        this.app = app
    }
}

/** Finishes an MFA sign-in with assertion [a] for the pending credential [b] (tenant [c]). */
class p_2(@JvmField val a: MultiFactorAssertion, @JvmField val b: String, @JvmField val c: String?) : l0_2()

/** Phone MFA set-up; the in-memory backend has nothing to prepare. */
object r0_2 {
    @JvmStatic
    fun a() {
    }
}

/** reCAPTCHA error texts by code; the in-memory backend defines none. */
object c0_2 {
    @JvmField
    val a = SparseArray<String>()
}

/** The Accept-Language value of the default locale. */
object fa_2 {
    @JvmStatic
    fun r(): String = Locale.getDefault().toLanguageTag()
}

/** The app identity headers: package name [b] and signing-certificate SHA-1 [c] (null when unsigned). */
class q0_2(context: Context) {
    @JvmField
    val b: String = context.packageName

    @JvmField
    val c: String? = context.packageManager.getPackageInfo(b, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
        ?.apkContentsSigners?.firstOrNull()?.let { sig -> MessageDigest.getInstance("SHA-1").digest(sig.toByteArray()).joinToString("") { "%02X".format(it) } }
}
