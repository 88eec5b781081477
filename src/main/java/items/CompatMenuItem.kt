package items

import android.view.MenuItem

/** A menu item of the compat menu model (appcompat's SupportMenuItem role). */
interface CompatMenuItem : MenuItem
