package a0

import java.util.concurrent.atomic.AtomicReference

/** A camera resource torn down once: [d] turns true after the resource in [a] was released under lock [c]. */
class y_2(val a: ResourceRef) {
    val c = Any()
    var d = false
}

/** Holds the current resource in [e]. */
class ResourceRef(resource: Any?) {
    val e = AtomicReference(resource)
}
