// Stand-in for the instance-ID server's client: answers from in-memory tokens (no network).
package cloudrpc

import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Client of the instance-ID server; no server here, it answers from its sender-to-token map and keeps each request. */
class RpcClient(private val tokens: Map<String, String>) {
    val requests = ArrayList<Bundle>()

    fun send(data: Bundle): Task<Bundle> {
        requests.add(data)
        val reply = Bundle()
        val token = tokens[data.getString("sender")]
        if (token != null) reply.putString("registration_id", token) else reply.putString("error", "SERVICE_NOT_AVAILABLE")
        return Tasks.forResult(reply)
    }
}
