package boxes

/** Holds one Int. */
class Box(val value: Int)
