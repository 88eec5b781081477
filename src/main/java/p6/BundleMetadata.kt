package p6

/** The metadata of a loaded Firestore bundle. */
class BundleMetadata
