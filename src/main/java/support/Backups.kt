/*
 * Removes a migration's backup entry and its marker with apply, which updates memory at once and
 * writes to disk in the background.
 */
package support

import android.content.SharedPreferences

/** Removes what a migration kept to restore the data from. */
object Backups {
    /** Drops the backup entry (keyPrefix + backupKey) from the data file and its flag from the markers. */
    fun delete(preferences: SharedPreferences, backupKey: String, markers: SharedPreferences, keyPrefix: String) {
        preferences.edit().remove(keyPrefix + backupKey).apply()
        markers.edit().remove(backupKey).apply()
    }
}
