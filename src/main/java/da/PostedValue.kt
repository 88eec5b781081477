package da

/** A value posted to a [ca.LatestValue]. */
class PostedValue
