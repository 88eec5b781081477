/*
 * Declares one yes-or-no test that callers apply to a view.
 */
package viewfilter

import android.view.View

/** Tells whether a view is one of those looked for. */
interface ViewPredicate {
    fun matches(view: View): Boolean
}
