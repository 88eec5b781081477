package util

import docmodel.MutableDocument

/** Turns local documents into the field maps that filters read. */
object DocumentConversions {
    /** The document's fields; none when it does not exist. */
    fun convert(document: MutableDocument) = document.data.orEmpty()
}
