/*
 * Bridges a finished Task to a Flutter MessageReply: success sends task.result, and failure sends
 * the exception after ErrorWrapper.wrapError converts it.
 */
package scanner

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.flutter.plugins.firebase.auth.MessageReply
import util.ErrorWrapper

/** Answers a Dart auth call (kind 26) once its task completes: the result, or the wrapped error. */
class CompletionAdapter(private val result: MessageReply, val kind: Int) : OnCompleteListener<Any?> {
    /**
     * Each completion calls exactly one of success or error.
     */
    override fun onComplete(task: Task<Any?>) =
        if (task.isSuccessful) result.success(task.result) else result.error(ErrorWrapper.wrapError(task.exception!!))
}
