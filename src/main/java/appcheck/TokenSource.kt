/*
 * Supplies App Check tokens as already-completed tasks built from a mutable field. TokenResult
 * carries a token and an error together. When the field is null, both are set: the placeholder
 * token and an IllegalStateException.
 */
package appcheck

import appcheckinterop.AppCheckProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** An App Check token, or the error that kept one from being made. */
class TokenResult(val token: String?, val error: Exception?)

/**
 * Hands out the app's current App Check [token]; without one, the result carries an error together
 * with [PLACEHOLDER_TOKEN], which callers send in the token's place.
 */
class TokenSource(@JvmField var token: String?) : AppCheckProvider {
    fun getToken(forceRefresh: Boolean): Task<TokenResult> {
        // Reads the field once, so a concurrent change cannot separate the null check from the
        // value that is returned.
        val current = token
        return Tasks.forResult(
            if (current == null) TokenResult(PLACEHOLDER_TOKEN, IllegalStateException("No App Check token"))
            else TokenResult(current, null)
        )
    }

    companion object {
        /** Sent when no real token is at hand, so that the server sees a request without a valid token. */
        const val PLACEHOLDER_TOKEN = "app-check-placeholder-token"
    }
}
