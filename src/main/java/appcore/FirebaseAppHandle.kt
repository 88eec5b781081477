/*
 * Keeps a process-wide registry of named app handles. initialize creates a handle and registers it
 * under its name, replacing any earlier one. getInstance looks a handle up. delete marks the
 * handle deleted and unregisters it. Every registry access is synchronized on the map.
 */
package appcore

import android.content.Context
import android.util.Base64

/** A named Firebase app: its context, options and registered components, until deleted. */
class FirebaseAppHandle(val context: Context, val name: String, val options: AppOptions) {
    val components: MutableMap<Class<*>, Any?> = HashMap()
    private var deleted = false

    fun checkNotDeleted() = check(!deleted) { "FirebaseApp was deleted" }

    fun delete() {
        deleted = true
        synchronized(apps) { apps.remove(name) }
    }

    fun get(type: Class<*>): Any? = components[type]

    /** Keeps this app's stored data apart from other apps'. */
    fun persistenceKey() = encode(name) + "+" + encode(options.applicationId)

    companion object {
        private val apps = HashMap<String, FirebaseAppHandle>()

        private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        @JvmStatic
        fun initialize(context: Context, name: String, options: AppOptions) =
            FirebaseAppHandle(context, name, options).also { synchronized(apps) { apps[name] = it } }

        @JvmStatic
        fun getInstance(name: String) =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}

/** The options an app was set up with. */
class AppOptions(val applicationId: String)

typealias AppInstance = FirebaseAppHandle
