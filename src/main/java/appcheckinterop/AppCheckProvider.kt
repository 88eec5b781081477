package appcheckinterop

/** Marks the App Check component that other Firebase parts may ask for tokens. */
interface AppCheckProvider
