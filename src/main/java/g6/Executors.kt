/*
 * Provides a thread factory and an executor that caps concurrency; both wrap their work in
 * TaskRunner before handing it on. LimitedExecutor queues every task and starts as many as there
 * are free permits, and each start holds one permit.
 */
package g6

import android.os.StrictMode
import app.dispatch.TaskRunner
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory

/** Makes threads that run at [priority] under StrictMode [threadPolicy] (null keeps the thread's own). */
class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(TaskRunner(21, this, r))
}

/** A future completed by a callable run on another executor. */
class CallableFuture : g1.SettableFuture()

/** Runs tasks on [delegate], at most `limit` at a time; the others wait in order. */
class LimitedExecutor(private val delegate: Executor, limit: Int) : Executor {
    /**
     * The limit sets the number of permits, and with 0 tryAcquire always fails, so nothing starts.
     */
    val permits = Semaphore(limit)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        // Queuing before starting keeps submission order, and the lock-free queue takes concurrent
        // execute calls.
        queue.offer(command)
        startQueued()
    }

    /** Starts queued tasks while permits are free. */
    fun startQueued() {
        // For example, with limit 2 and three tasks queued, two start and the third waits in the
        // queue.
        while (permits.tryAcquire()) {
            val next = queue.poll()
            if (next == null) {
                // The permit was taken before the queue turned out empty, so it is given back and
                // no permit is lost.
                permits.release()
                return
            }
            delegate.execute(TaskRunner(23, this, next))
        }
    }
}
