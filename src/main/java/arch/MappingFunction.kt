package arch

/** Marks a function object that maps one value to another; each implementer brings its own apply. */
interface MappingFunction
