/*
 * Serializes tasks onto an underlying executor. Each task is wrapped so that finishing it hands
 * the next queued wrapper to the executor, and only one wrapper is out at a time.
 */
package executors

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks one at a time, in order, on [executor]. */
class SerialExecutor(private val executor: Executor?) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(Runnable {
            try {
                command.run()
            } finally {
                // finally makes a task that throws still start the next one.
                next()
            }
        })
        if (active == null) next()
    }

    @Synchronized
    private fun next() {
        active = tasks.poll()
        // executor must be non-null once a task is queued, or the !! throws NullPointerException.
        active?.let { executor!!.execute(it) }
    }
}
