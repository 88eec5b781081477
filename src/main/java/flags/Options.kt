package flags

/** A set of option bits. */
class Options(val value: Int)
