package f0

/** A camera resource; b() releases it. */
class h_2 {
    var released = false
        private set

    fun b() {
        released = true
    }
}
