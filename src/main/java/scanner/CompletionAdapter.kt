package scanner

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.flutter.plugins.firebase.auth.s1_2
import util.ErrorWrapper

/** Answers a Dart auth call (kind 26) once its task completes: the result, or the wrapped error. */
class CompletionAdapter(private val result: s1_2, val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) =
        if (task.isSuccessful) result.success(task.result) else result.a(ErrorWrapper.wrapError(task.exception!!))
}
