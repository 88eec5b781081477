// Stand-in for Firebase Auth's entry point, component registrar and sign-in API client (in-memory backend; no network).
package com.google.firebase.auth

import appcore.FirebaseAppHandle
import authinternal.IdTokenListener
import authinternal.InternalAuthProvider
import authmodel.AuthError
import com.google.android.gms.internal.firebase_auth_api.FinalizeMfaSignInRequest
import com.google.android.gms.internal.firebase_auth_api.SignInRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import components.ComponentContainer
import components.Qualified
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import recaptcha.TokenProvider

/** The auth instance of one app: API client [e], tenant [k], reCAPTCHA token provider [l], the signed-in uid. */
class FirebaseAuth(@JvmField val a: FirebaseAppHandle, executor: Executor) : InternalAuthProvider {
    @JvmField
    val e = SignInApi(executor)

    @JvmField
    var k: String? = null

    private val provider = AtomicReference<TokenProvider>()
    private val listeners = ArrayList<IdTokenListener>()

    var l: TokenProvider?
        get() = provider.get()
        set(value) = provider.set(value)

    /** Setting it tells every ID-token listener. */
    override var uid: String? = null
        set(value) {
            field = value
            listeners.forEach { it.onIdTokenChanged(value) }
        }

    // Platform-typed on purpose: callers null-check the provider, then use it without a check.
    fun v() = provider.get()

    override fun addIdTokenListener(listener: IdTokenListener) {
        listeners.add(listener)
    }

    /**
     * getInstance builds the auth with a direct executor, so requests run on the calling thread.
     * In Firebase, the instance comes from the component registrar with its background executor.
     */
    companion object {
        /** The app's auth component, made on first use. */
        @JvmStatic
        fun getInstance(app: FirebaseAppHandle) =
            app.components.getOrPut(FirebaseAuth::class.java) { FirebaseAuth(app, Runnable::run) } as FirebaseAuth
    }
}

/** The auth component's factory. */
object FirebaseAuthRegistrar {
    /** Makes an app's auth instance; its requests run on the background executor (the first qualified type). */
    @JvmStatic
    fun `_lambda$getComponents$0`(
        background: Qualified,
        blocking: Qualified,
        lightweight: Qualified,
        scheduled: Qualified,
        ui: Qualified,
        container: ComponentContainer,
    ): Any? = FirebaseAuth(container.get(FirebaseAppHandle::class.java) as FirebaseAppHandle, container.getQualified(background) as Executor)
}

/** The sign-in API client; the backend's pending MFA sign-ins and reCAPTCHA site keys live in memory. */
class SignInApi(private val executor: Executor) {
    /** Pending credential to (the one-time code that completes it, the uid it signs in). */
    @JvmField
    val signIns = HashMap<String, Pair<String, String>>()

    /** reCAPTCHA Enterprise site keys by tenant (null: the project). */
    @JvmField
    val siteKeys = HashMap<String?, String>()

    /** Completes an MFA sign-in when the assertion's code matches; the request's callback takes the uid. */
    fun execute(request: SignInRequest): Task<Any?> = Tasks.call<Any?>(executor) {
        // Checks the code against the in-memory signIns map instead of calling the auth backend;
        // any other request type fails the task with ClassCastException.
        val r = request as FinalizeMfaSignInRequest
        val signIn = signIns[r.pendingCredential]
        if (signIn == null || signIn.first != r.assertion.code) {
            throw AuthError("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.")
        }
        r.e?.onSignedIn(signIn.second)
        signIn.second
    }
}
