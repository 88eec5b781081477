/*
 * Copies the signed-in uid from internalAuth each time tokenListener fires or refresh is called,
 * and records when a forced token refresh is wanted.
 */
package credentials

import authinternal.IdTokenListener
import authinternal.InternalAuthProvider

/** Tells Firestore who is signed in, from the auth provider, and when its token must be renewed. */
class AuthCredentialsProvider {
    /**
     * Must be assigned before refresh runs, or the lateinit access throws.
     */
    lateinit var internalAuth: InternalAuthProvider

    /** The signed-in uid as of the last token change; null when signed out. */
    var uid: String? = null
        private set

    /** Set when the backend rejected the token, so the next one is fetched fresh. */
    var forceRefresh = false
        private set

    val tokenListener = IdTokenListener { refresh() }

    /**
     * Shares the instance lock with invalidateToken, so uid and flag updates never interleave.
     */
    @Synchronized
    fun refresh() {
        uid = internalAuth.uid
    }

    @Synchronized
    fun invalidateToken() {
        forceRefresh = true
    }
}
