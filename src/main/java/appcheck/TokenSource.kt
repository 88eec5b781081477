package appcheck

import appcheckinterop.AppCheckProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** An App Check token, or the error that kept one from being made. */
class TokenResult(val token: String?, val error: Exception?)

/** Hands out the app's current App Check [token]; without one, the result carries an error. */
class TokenSource(@JvmField var token: String?) : AppCheckProvider {
    fun getToken(forceRefresh: Boolean): Task<TokenResult> =
        Tasks.forResult(TokenResult(token, if (token == null) IllegalStateException("No App Check token") else null))
}
