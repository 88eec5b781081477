package arrays

/** A small map keyed by object equality (androidx's SimpleArrayMap role). */
class SimpleMap(capacity: Int) : HashMap<Any?, Any?>(capacity)
