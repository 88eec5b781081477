/*
 * Supplies the executors for the steps of a token request, and a success step that caches a
 * received token in the instance's map before passing it on. Both fields refer to the same
 * executor object.
 */
package iidtasks

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import java.util.concurrent.Executor
import util.DirectExecutors

/** Executors for the steps of an instance-ID token request. */
object IidExecutors {
    @JvmField
    val directExecutor: Executor = DirectExecutors

    @JvmField
    val listenerExecutor = directExecutor
}

/** Stores a new token on the instance under its app, sender and scope, and passes it on. */
class TokenStoreContinuation(
    private val instanceId: FirebaseInstanceId,
    private val senderId: String,
    private val scope: String,
    private val appId: String
) : SuccessContinuation<String, String> {
    override fun then(result: String): Task<String> {
        // The key joins app, sender and scope, so app "a", sender "1" and scope "*" give "a|1"
        // with "|T|" between app and sender: "a|T|1|*"; a new token for the same triple overwrites
        // the old.
        instanceId.tokens["$appId|T|$senderId|$scope"] = result
        // The returned task is already complete and holds the token just stored.
        return Tasks.forResult(result)
    }
}
