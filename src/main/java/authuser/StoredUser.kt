/*
 * Holds a stored signed-in user and parses its stored pieces: provider infos and metadata come
 * from JSON, with email and timestamps optional. TokenContinuation chains a guarded call onto a
 * token task. On success, the result is cast to String and passed to the call. On failure, the
 * task's exception becomes a failed task.
 */
package authuser

import appcore.FirebaseAppHandle
import com.google.android.gms.internal.firebase_auth_api.TokenResponse
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

/** A signed-in user as stored on the device: app, provider infos, tokens, metadata, second factors, passkeys. */
class StoredUser(val app: FirebaseAppHandle, val userInfos: List<Any?>) {
    var cachedTokenState: TokenResponse? = null
    var anonymous = true
    var version: String? = null
    var metadata: UserMetadata? = null
    var passkeys: List<Any?> = emptyList()
    var factors: List<Any?> = emptyList()
        /**
         * Outside the class, factors can only be replaced through setMultiFactorInfo.
         */
        private set

    fun setMultiFactorInfo(factors: List<Any?>) {
        this.factors = factors
    }
}

/** One provider's view of a user: uid, provider id and email. */
class UserInfos(val uid: String, val providerId: String, val email: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) =
            JSONObject(json).let { UserInfos(it.getString("userId"), it.getString("providerId"), it.optString("email", null)) }
    }
}

/** When a user last signed in and was created (milliseconds). */
class UserMetadata(val lastSignInTimestamp: Long, val creationTimestamp: Long) {
    companion object {
        @JvmStatic
        fun fromJson(obj: JSONObject?) =
            obj?.let { UserMetadata(it.optLong("lastSignInTimestamp"), it.optLong("creationTimestamp")) }
    }
}

/** Makes the guarded call with the reCAPTCHA token a task produced; a failed token request fails the call. */
class TokenContinuation(private val call: (String) -> Task<Any?>) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>) = if (task.isSuccessful) call(task.result as String) else Tasks.forException(task.exception!!)
}
