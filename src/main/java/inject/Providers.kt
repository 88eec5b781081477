package inject

typealias ComponentProvider = e7.b_2
typealias ValueProvider = e7.b_2

/** Takes a component's provider once it becomes available. */
interface DeferredHandler {
    fun handle(provider: ComponentProvider)
}
