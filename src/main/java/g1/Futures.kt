package g1

import futures.ResultFuture

/** A future its producer completes: j with a value, k with a failure. */
open class h_2 : ResultFuture() {
    fun j(value: Any?) = set(value)
    fun k(e: Throwable) = setException(e)
}

/** A request whose future a(value) completes once the work is done. */
class i : ResultFuture() {
    fun a(value: Any?) = set(value)
}
