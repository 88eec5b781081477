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
class AccountsApi(@JvmField val b: EndpointClient, @JvmField val f: String?)

/** Builds endpoint URLs; [b] runs the posts. */
class EndpointClient(@JvmField val b: Dispatcher) {
    fun l(path: String, apiKey: String?) = "https://identitytoolkit.googleapis.com$path?key=$apiKey"
}

/** An auth API handle ([value] is its AccountsApi) or, for key builders, key material ([value] holds the key bytes). */
class AuthApi(@JvmField val value: Any?) {
    /** Finalizes an MFA enrollment; the reply or the failure goes to [callback]. */
    fun finalizeMfaEnrollment(request: FinalizeMfaEnrollmentRequest, callback: ApiCallback?) = post("/accounts/mfaEnrollment:finalize", request, KeyHandle(17, null, callback), TokenReplyParser())

    private fun post(path: String, request: Any?, callback: ResponseCallback, parser: (JSONObject) -> AuthResponse) {
        val api = value as AccountsApi
        AuthBackend.post(api.b.l(path, api.f), request, callback, parser, api.b.b)
    }

    companion object {
        /** Sends [request] as [token]'s account update; a role-3 handler merges the reply into [profile]. */
        @JvmStatic
        fun updateAccount(action: ApiCallback, callback: ResponseCallback, profile: AccountInfo, token: TokenResponse, request: UpdateAccountRequest, api: AuthApi) {
            request.b = token.idToken
            api.post("/accounts:update", request, MultiRoleHandler(action, callback, profile, token, request, api), ::updateReply)
        }
    }
}

/** Reads an account-update reply. */
private fun updateReply(json: JSONObject): UpdateAccountResponse {
    val providers = ValueList()
    json.optJSONArray("providerUserInfo")?.let {
        for (i in 0 until it.length()) providers.a.add(it.getJSONObject(i).getString("providerId"))
    }
    return UpdateAccountResponse(providers, json.optString("idToken"), json.optString("refreshToken"), json.optLong("expiresIn"))
}

/** Reads a token reply (MFA enrollment finalized or withdrawn). */
class TokenReplyParser : (JSONObject) -> AuthResponse {
    override fun invoke(json: JSONObject) =
        TokenResponse(json.optString("refreshToken"), json.optString("idToken"), json.optLong("expiresIn"), null)
}

/** Static entry points: the AEAD config [primitiveFactories] (filled by [registerAead]) and the request poster [post]. */
object AuthBackend {
    /** Primitive factories by primitive type. */
    @JvmField
    val primitiveFactories = HashMap<Class<*>, (SecretKey) -> Any>()

    /** The in-memory backend: by request path, what answers a request with a JSON reply body. */
    @JvmField
    val endpoints = HashMap<String, (Any?) -> JSONObject>()

    @JvmStatic
    fun registerAead() {
        primitiveFactories[Aead::class.java] = ::AesGcmAead
    }

    /** Posts [request] on [dispatcher]; the parsed reply, or the reply's error message, goes to [callback]. */
    @JvmStatic
    fun post(url: String, request: Any?, callback: ResponseCallback, parser: (JSONObject) -> AuthResponse, dispatcher: Dispatcher) = dispatcher.execute {
        // Unlike Firebase Auth, which sends the request over HTTPS to this URL, only the URL's
        // path is used here, to pick a handler from endpoints; a path with no handler makes
        // getValue throw NoSuchElementException inside the dispatcher's task.
        val reply = endpoints.getValue(URI(url).path)(request)
        val error = reply.optJSONObject("error")
        if (error != null) callback.onFailure(error.getString("message")) else callback.onResponse(parser(reply))
    }
}

/** An MFA withdraw request: [idToken], [tenantId], and the enrollment to withdraw ([mfaEnrollmentId]). */
class WithdrawMfaRequest(val kind: Int, @JvmField val idToken: String?, @JvmField val tenantId: String?, @JvmField val mfaEnrollmentId: String?)

/** An MFA enrollment finalize request: the verified [factor], [idToken], [tenantId]. */
class FinalizeMfaEnrollmentRequest(@JvmField val factor: FactorInfo?, @JvmField val idToken: String?, @JvmField val tenantId: String?)

/** A link flow's callback on the [api]: the reply or the failure goes to [action]. */
class LinkCallback(@JvmField val api: AuthApi, private val action: ApiCallback) : ResponseCallback {
    override fun onResponse(response: AuthResponse) = action.onResponse(response)

    override fun onFailure(message: String) = action.onFailure(StatusFactory.fromMessage(message))
}

/** A sign-in request: its app, the callback [e] that takes the signed-in uid, the user [d] it signs in again. */
abstract class SignInRequest {
    @JvmField var app: FirebaseAppHandle? = null
    @JvmField var e: AuthResultCallback? = null
    @JvmField var d: Any? = null

    fun f(app: FirebaseAppHandle) {
        this.app = app
    }
}

/** Finishes an MFA sign-in with [assertion] for the [pendingCredential] (tenant [tenantId]). */
class FinalizeMfaSignInRequest(
    @JvmField val assertion: MultiFactorAssertion,
    @JvmField val pendingCredential: String,
    @JvmField val tenantId: String?,
) : SignInRequest()

/** Phone MFA set-up; the in-memory backend has nothing to prepare. */
object PhoneMfaSetup {
    @JvmStatic
    fun prepare() {
    }
}

/** reCAPTCHA error texts by code; the in-memory backend defines none. */
object RecaptchaErrors {
    @JvmField
    val messages = SparseArray<String>()
}

/** The Accept-Language value of the default locale. */
object Locales {
    @JvmStatic
    fun acceptLanguage(): String = Locale.getDefault().toLanguageTag()
}

/** The app identity headers: [packageName] and signing-certificate SHA-1 (null when unsigned). */
class AppIdentity(context: Context) {
    @JvmField
    val packageName: String = context.packageName

    @JvmField
    val certificateSha1: String? = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
        ?.apkContentsSigners?.firstOrNull()?.let { sig -> MessageDigest.getInstance("SHA-1").digest(sig.toByteArray()).joinToString("") { "%02X".format(it) } }
}
