/*
 * Declares a source for the request user-agent string and a Task continuation that reads a reply
 * Bundle, returning its registration_id or failing with IOException.
 */
package useragent

import android.os.Bundle
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import java.io.IOException

/** Supplies the user agent sent with requests. */
interface UserAgentSource {
    fun userAgent(): String?
}

/** Reads a token RPC reply (kind 3): its token, or an IOException naming the server's error. */
class ResponseContinuation(rpc: Any?, kind: Int) : Continuation<Bundle, String> {
    override fun then(task: Task<Bundle>): String {
        val reply = task.result
        // A reply carrying neither key fails with the message SERVICE_NOT_AVAILABLE.
        return reply.getString("registration_id") ?: throw IOException(reply.getString("error") ?: "SERVICE_NOT_AVAILABLE")
    }
}
