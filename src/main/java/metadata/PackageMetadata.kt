/*
 * Looks up PackageInfo by package name and gives null instead of throwing when the package is not
 * installed; the app's version code and name come from its own package.
 */
package metadata

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/** Reads package versions from the package manager; callers cache them in the fields. */
@Suppress("DEPRECATION")
class PackageMetadata(private val context: Context) {
    var gmsVersionCode = 0
    var appVersionName: String? = null

    fun packageInfo(packageName: String): PackageInfo? = try {
        context.packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Null when the lookup fails; otherwise the integer version code as text, so 42 becomes "42".
     */
    fun appVersion() = packageInfo(context.packageName)?.versionCode?.toString()

    fun populateAppVersion() {
        appVersionName = packageInfo(context.packageName)?.versionName
    }
}
