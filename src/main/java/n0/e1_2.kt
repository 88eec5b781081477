package n0

/** A consumer: a(value) performs its action with the value. */
class e1_2(private val action: (Any?) -> Unit) {
    fun a(value: Any?) = action(value)
}
