/*
 * Every get call builds and returns a new WorkScheduling instance.
 */
package workers

/** Plans upload work; as a factory, [get] builds a new scheduler. */
class WorkScheduling {
    fun get(): Any? = WorkScheduling()
}
