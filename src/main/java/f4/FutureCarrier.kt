package f4

/** Carries the [future] that a submitted callable's outcome completes. */
class FutureCarrier(val future: g6.CallableFuture)
