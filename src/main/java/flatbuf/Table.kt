/*
 * Reads flatbuffer tables in place. A table's first int is the signed distance back to its vtable,
 * whose short entries give each field's offset from the table. vector and table follow stored
 * relative int offsets to reach elements and nested tables. MetadataList switches the buffer to
 * little-endian and starts from the root offset at the buffer's position.
 */
package flatbuf

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A flatbuffer table at [position] in [buffer]; its fields are found through its vtable. */
open class Table(val buffer: ByteBuffer, val position: Int) {
    /** The field's offset from [position], or 0 when the table lacks it. */
    fun offsetOf(vtableSlot: Int): Int {
        // For example, a table at 100 that stores 12 has its vtable at 88.
        val vtable = position - buffer.getInt(position)
        // The vtable's first short is its size in bytes, so a slot at or beyond it is absent and
        // yields 0.
        return if (vtableSlot < buffer.getShort(vtable)) buffer.getShort(vtable + vtableSlot).toInt() else 0
    }

    /** Where the elements of the vector in [slot] start, just after its length. */
    fun vector(slot: Int): Int = (position + offsetOf(slot)).let { it + buffer.getInt(it) + 4 }

    /** The [index]-th table of the table vector in [slot]. */
    fun table(slot: Int, index: Int): Table = (vector(slot) + index * 4).let { Table(buffer, it + buffer.getInt(it)) }
}

/** Root table of the emoji metadata flatbuffer; field 6 holds the entries. */
class MetadataList(buffer: ByteBuffer) :
    Table(buffer.order(ByteOrder.LITTLE_ENDIAN), buffer.getInt(buffer.position()) + buffer.position())
