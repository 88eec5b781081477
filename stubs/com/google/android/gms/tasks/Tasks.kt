// Stand-in for Google Play services' Task API: an in-memory task that completes once and runs its listeners.
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

fun interface Continuation<TResult, TContinuationResult> {
    fun then(task: Task<TResult>): TContinuationResult
}

fun interface SuccessContinuation<TResult, TContinuationResult> {
    fun then(result: TResult): Task<TContinuationResult>
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/** Thrown by [Task.result] when the task failed. */
class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/**
 * The outcome of an asynchronous operation. Listeners added before completion run on the completing
 * thread; listeners added afterwards run at once, each on the executor it was given.
 */
@Suppress("UNCHECKED_CAST")
open class Task<TResult> {
    private val done = CountDownLatch(1)
    private var value: TResult? = null
    private var failure: Exception? = null
    private val pending = ArrayList<Runnable>()

    /**
     * There is no cancelled state here, while Play services' Task also has isCanceled, and its
     * isSuccessful also requires the task not to be cancelled.
     */
    val isComplete: Boolean get() = done.count == 0L
    val isSuccessful: Boolean get() = isComplete && failure == null
    val exception: Exception? get() = failure

    val result: TResult
        get() {
            check(isComplete) { "Task is not yet complete" }
            failure?.let { throw RuntimeExecutionException(it) }
            return value as TResult
        }

    internal fun complete(result: TResult?, error: Exception?): Boolean {
        val listeners = synchronized(pending) {
            if (isComplete) return false
            value = result
            failure = error
            done.countDown()
            ArrayList(pending).also { pending.clear() }
        }
        listeners.forEach { it.run() }
        return true
    }

    internal fun await(): TResult {
        // There is no main-thread check here: Play services' Tasks.await throws
        // IllegalStateException on the main thread, while this simply blocks.
        done.await()
        failure?.let { throw ExecutionException(it) }
        return value as TResult
    }

    private fun whenDone(executor: Executor, action: () -> Unit): Task<TResult> {
        val run = Runnable { executor.execute(action) }
        synchronized(pending) {
            if (!isComplete) {
                pending.add(run)
                return this
            }
        }
        run.run()
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        addOnSuccessListener(DIRECT, listener)

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TResult>): Task<TResult> =
        whenDone(executor) { if (isSuccessful) (listener as OnSuccessListener<TResult>).onSuccess(value as TResult) }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        whenDone(DIRECT) { failure?.let { listener.onFailure(it) } }

    fun addOnCompleteListener(listener: OnCompleteListener<in TResult>): Task<TResult> =
        whenDone(DIRECT) { (listener as OnCompleteListener<TResult>).onComplete(this) }

    fun <R> continueWith(executor: Executor, continuation: Continuation<in TResult, R>): Task<R> {
        val next = TaskCompletionSource<R>()
        whenDone(executor) {
            try {
                next.setResult((continuation as Continuation<TResult, R>).then(this))
            } catch (e: Exception) {
                next.setException(e)
            }
        }
        return next.task
    }

    fun <R> continueWithTask(continuation: Continuation<in TResult, Task<R>>): Task<R> =
        continueWithTask(DIRECT, continuation)

    fun <R> continueWithTask(executor: Executor, continuation: Continuation<in TResult, Task<R>>): Task<R> {
        val next = TaskCompletionSource<R>()
        whenDone(executor) {
            try {
                (continuation as Continuation<TResult, Task<R>>).then(this).addOnCompleteListener {
                    next.task.complete(it.value, it.failure)
                }
            } catch (e: Exception) {
                next.setException(e)
            }
        }
        return next.task
    }

    fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<in TResult, R>): Task<R> =
        continueWithTask(executor) { task ->
            if (task.isSuccessful) (continuation as SuccessContinuation<TResult, R>).then(task.value as TResult)
            else Tasks.forException(task.failure!!)
        }

    private companion object {
        /**
         * Runs work on the calling or completing thread. The listener and continueWithTask
         * overloads without an executor use it, whereas Play services runs those on the main
         * thread.
         */
        val DIRECT = Executor { it.run() }
    }
}

/** Producer side of a [Task]. */
class TaskCompletionSource<TResult> {
    val task = Task<TResult>()

    fun setResult(result: TResult) {
        check(task.complete(result, null)) { "Task is already complete" }
    }

    fun setException(e: Exception) {
        check(task.complete(null, e)) { "Task is already complete" }
    }
}

/** Factories and blocking access for tasks. */
object Tasks {
    @JvmStatic
    fun <T> forResult(value: T): Task<T> = TaskCompletionSource<T>().also { it.setResult(value) }.task

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().also { it.setException(e) }.task

    @JvmStatic
    fun <T> call(executor: Executor, callable: Callable<T>): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            try {
                source.setResult(callable.call())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /** Blocks until the task completes; a failure is thrown as an ExecutionException. */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <T> await(task: Task<T>): T = task.await()
}
