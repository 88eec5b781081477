package da

/** A value posted to a [ca.n_2]. */
class e_2
