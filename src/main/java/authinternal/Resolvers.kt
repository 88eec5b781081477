/*
 * Declares second-factor sign-in pieces. An auth provider exposes the current uid and accepts
 * token-change listeners. A session carries the pending credential, a resolver ties it to an app,
 * and a continuation chains the resolver's task.
 */
package authinternal

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

/** What other Firebase parts may ask of auth: the signed-in uid and its changes. */
interface InternalAuthProvider {
    val uid: String?

    fun addIdTokenListener(listener: IdTokenListener)
}

/** Told the uid whenever the signed-in user's ID token changes. */
fun interface IdTokenListener {
    fun onIdTokenChanged(uid: String?)
}

/** A sign-in waiting for its second factor; the pending credential finishes it. */
class MultiFactorSession(val pendingCredential: String)

/** Resolves a sign-in that needs a second factor, for the app [appName] and, when signing in again, [user]. */
class MultiFactorResolverImpl(val appName: String, val session: MultiFactorSession, val user: Any?)

/** Continues a resolver's sign-in task; kind 2 hands the backend's outcome on as the resolver's own. */
class ResolverContinuation(val resolver: MultiFactorResolverImpl, val kind: Int) : Continuation<Any?, Task<Any?>> {
    /**
     * Returns the incoming task unchanged, so its result or failure passes straight through for
     * every kind.
     */
    override fun then(task: Task<Any?>) = task
}
