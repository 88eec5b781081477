package widgets

import android.content.Context
import android.widget.EditText
import contentinfo.CompatContent

/** An EditText that takes content an IME commits. */
class ContentEditText(context: Context) : EditText(context) {
    // From API 31 the platform's receive-content listener takes the content; below, this does and
    // returns what it leaves (null when it consumed all).
    var receiver: ((CompatContent) -> CompatContent?)? = null
}
