package g1

import futures.ResultFuture

/** A future its producer completes with a value or a failure. */
open class SettableFuture : ResultFuture()

/** A request whose future is set once the work is done. */
class CompletionRequest : ResultFuture()
