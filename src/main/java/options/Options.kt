/*
 * String keys under which a use case's name and callback executor are stored among its options.
 */
package options

/** Option key of a use case's name. */
object NameOptions {
    const val NAME_OPTION = "target.name"
}

/** Option key of the executor a use case's callbacks run on. */
object ExecutorOptions {
    const val EXECUTOR_OPTION = "io.executor"
}
