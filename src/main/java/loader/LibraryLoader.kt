package loader

/** Loader of the app's native libraries; creating one loads nothing. */
class LibraryLoader
