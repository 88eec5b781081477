/*
 * Adapts a compat Mode to the framework ActionMode API. ModeWrapper forwards every setter and
 * getter to the wrapped Mode, so title, subtitle and custom view live only in the Mode. Resource
 * ids are first resolved to strings through the wrapper's context.
 */
package modes

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View

/** A compat action mode (appcompat's ActionMode role): the bar's menu, title, subtitle and custom view. */
open class Mode(val menu: Menu) {
    var title: CharSequence? = null
    var subtitle: CharSequence? = null
    var customView: View? = null

    /**
     * These do nothing by default; subclasses supply behaviour, and ModeWrapper's invalidate and
     * finish calls reach them.
     */
    open fun invalidate() {}

    open fun finish() {}
}

/** Shows a compat [Mode] to framework callbacks as an android.view.ActionMode. */
class ModeWrapper(val context: Context, val mode: Mode) : ActionMode() {
    override fun setTitle(title: CharSequence?) { mode.title = title }
    override fun setTitle(resId: Int) { mode.title = context.getString(resId) }
    override fun setSubtitle(subtitle: CharSequence?) { mode.subtitle = subtitle }
    override fun setSubtitle(resId: Int) { mode.subtitle = context.getString(resId) }
    override fun setCustomView(view: View?) { mode.customView = view }
    override fun invalidate() = mode.invalidate()
    override fun finish() = mode.finish()
    override fun getMenu(): Menu = mode.menu
    override fun getTitle(): CharSequence? = mode.title
    override fun getSubtitle(): CharSequence? = mode.subtitle
    override fun getCustomView(): View? = mode.customView
    /**
     * Builds a new inflater from the wrapper's context on every call.
     */
    override fun getMenuInflater() = MenuInflater(context)
}
