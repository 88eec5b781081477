package inputcontent

import inputcontentimpl.InputContentImpl

/** Content an IME commits (androidx's InputContentInfoCompat role); [impl] does the work. */
class InputContentWrapper(val impl: InputContentImpl)
