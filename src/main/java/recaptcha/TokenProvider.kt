/*
 * Caches site keys per tenant, a null tenant included, and returns each token as an already
 * finished Task. A missing key gives a failed Task rather than a thrown exception.
 */
package recaptcha

import appcore.FirebaseAppHandle
import authmodel.AuthError
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth

/** Mints reCAPTCHA Enterprise tokens for [app], with the site key the backend configures for each tenant. */
class TokenProvider(private val app: FirebaseAppHandle, private val auth: FirebaseAuth) {
    // Site keys fetched from the backend, by tenant; a forced refresh fetches again.
    private val siteKeys = HashMap<String?, String>()
    private var count = 0

    fun requestToken(tenant: String?, forceRefresh: Boolean, action: RecaptchaAction?): Task<Any?> {
        if (forceRefresh) siteKeys.remove(tenant)
        val siteKey = siteKeys.getOrPut(tenant) {
            // The return inside getOrPut leaves requestToken early, so a missing key is never
            // cached and the next call looks it up again.
            auth.e.siteKeys[tenant]
                ?: return Tasks.forException(AuthError("ERROR_RECAPTCHA_NOT_ENABLED", "No reCAPTCHA site key for ${app.name}/$tenant"))
        }
        // count is incremented before use, so the first token ends in |1 and the second in |2.
        return Tasks.forResult("$siteKey|$action|${++count}")
    }
}
