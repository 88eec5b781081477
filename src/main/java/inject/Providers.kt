/*
 * Gives e7.Provider two more names and defines the callback for providers that arrive later.
 */
package inject

typealias ComponentProvider = e7.Provider
typealias ValueProvider = e7.Provider

/** Takes a component's provider once it becomes available. */
interface DeferredHandler {
    fun handle(provider: ComponentProvider)
}
