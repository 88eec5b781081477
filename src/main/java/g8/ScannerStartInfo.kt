package g8

/**
 * What a scanner start reports: a/b preview width/height, c natural device orientation, d sensor orientation,
 * e handlesCropAndRotation, f torch state, g texture id, h number of cameras, i camera direction.
 */
class ScannerStartInfo(val a: Any?, val b: Any?, val c: Any?, val d: Any?, val e: Any?, val f: Any?, val g: Any?, val h: Any?, val i: Any?)
