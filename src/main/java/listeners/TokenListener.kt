/*
 * Copies the string result of a successful token task into the waiting TokenRequest; a failed task
 * never reaches onSuccess.
 */
package listeners

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import iid.TokenRequest

/** Tells the request that asked for a token the token that was stored. */
class TokenListener(instanceId: FirebaseInstanceId, private val request: TokenRequest) : OnSuccessListener<String> {
    override fun onSuccess(result: String) {
        request.token = result
    }
}
