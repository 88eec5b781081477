/*
 * Gives the app handle class a second name in this package.
 */
package apps

typealias App = appcore.FirebaseAppHandle
