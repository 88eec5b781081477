// Stand-in for the Firebase installations service's client: hands out the token it holds (no network).
package installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Client of the installations service; no server here, it hands out the auth token it holds. */
class InstallationsClient(private val token: String?) {
    /**
     * Each call returns a new, already-complete task holding the same token, possibly null, so
     * repeated calls give equal values.
     */
    fun getToken(): Task<InstallationToken> = Tasks.forResult(InstallationToken(token))
}

/** An installation's auth token. */
class InstallationToken(val token: String?)
