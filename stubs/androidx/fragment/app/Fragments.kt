// Stand-in for androidx.fragment's FragmentActivity and Fragment.
package androidx.fragment.app

/** An activity that hosts fragments. */
open class FragmentActivity : c.ComponentActivity()

/** A fragment. */
open class Fragment
