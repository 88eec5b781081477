package contracts

/** Marks a holder that callers hand around as a callback target. */
interface Handler
