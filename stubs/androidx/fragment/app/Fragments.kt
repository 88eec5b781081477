// Stand-in for androidx.fragment's FragmentActivity and Fragment.
package androidx.fragment.app

/** An activity that hosts fragments. */
open class r0_2 : c.n_2()

/** A fragment. */
open class r_2
