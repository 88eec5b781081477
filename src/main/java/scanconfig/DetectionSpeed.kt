package scanconfig

/** How often frames are scanned: NORMAL skips frames while one is scanned and until the timeout; UNRESTRICTED scans all. */
enum class DetectionSpeed { NORMAL, UNRESTRICTED }
