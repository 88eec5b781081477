package f4

/** Carries the future [b] that a submitted callable's outcome completes. */
class i(val b: g6.h_2)
