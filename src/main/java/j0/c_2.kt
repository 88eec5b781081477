package j0

/** A group of camera ids [a]. */
class c_2(val a: Collection<*>)
