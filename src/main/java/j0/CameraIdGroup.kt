package j0

/** A group of camera [ids]. */
class CameraIdGroup(val ids: Collection<*>)
