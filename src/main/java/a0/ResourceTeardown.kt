/*
 * Bundles a resource, held in an AtomicReference so any thread can read or swap it, with a lock
 * object and a flag.
 */
package a0

import java.util.concurrent.atomic.AtomicReference

/** A camera resource torn down once: [d] turns true after the [resource] was released under lock [c]. */
class ResourceTeardown(val resource: ResourceRef) {
    val c = Any()
    var d = false
}

/** Holds the [current] resource. */
class ResourceRef(resource: Any?) {
    val current = AtomicReference(resource)
}
