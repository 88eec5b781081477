// Stand-in for the reCAPTCHA Enterprise SDK's action name.
package com.google.android.recaptcha

/** The action a reCAPTCHA token is requested for, e.g. "signInWithPassword". */
class RecaptchaAction(val action: String) {
    override fun toString() = action
}
