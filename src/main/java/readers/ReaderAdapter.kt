package readers

import capture.ImageSource
import imaging.ReaderSurface

/** Exposes a reader made by support.ReaderFactory as an [ImageSource]. */
class ReaderAdapter(reader: ReaderSurface, kind: Int) : ImageSource by reader
