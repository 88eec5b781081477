package shared

/** Picks the camera a session opens. */
class Selector
