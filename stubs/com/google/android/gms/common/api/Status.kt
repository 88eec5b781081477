// Stand-in for Google Play services' Status: a status code with its message.
package com.google.android.gms.common.api

/** The outcome of a call, as a code and a message. */
class Status(val statusCode: Int, val statusMessage: String?)
