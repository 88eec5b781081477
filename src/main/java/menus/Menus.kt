package menus

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import items.CompatMenuItem

/** A menu of the compat menu model (appcompat's SupportMenu role). */
interface MenuModel : Menu

/** Shows a compat [MenuModel] to framework callbacks as an android.view.Menu. */
class MenuWrapper(val context: Context, val menu: MenuModel) : Menu by menu

/** Shows a [CompatMenuItem] to framework callbacks as an android.view.MenuItem. */
class MenuItemWrapper(val context: Context, val item: CompatMenuItem) : MenuItem by item
