package g6

import android.os.StrictMode
import app.dispatch.TaskRunner
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory

/** Makes threads that run at priority [c] under StrictMode policy [d] (null keeps the thread's own). */
class a_2(val c: Int, val d: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(TaskRunner(21, this, r))
}

/** A future completed by a callable run on another executor. */
class h_2 : g1.h_2()

/** Runs tasks on [delegate], at most `limit` at a time; the others wait in order. */
class i(private val delegate: Executor, limit: Int) : Executor {
    val c = Semaphore(limit)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        queue.offer(command)
        c()
    }

    /** Starts queued tasks while permits are free. */
    fun c() {
        while (c.tryAcquire()) {
            val next = queue.poll()
            if (next == null) {
                c.release()
                return
            }
            delegate.execute(TaskRunner(23, this, next))
        }
    }
}
