package authcore

import inject.ValueProvider

/** The optional components auth requests use: the heartbeat source and the App Check token source. */
class AuthDependencies(val heartBeatProvider: ValueProvider, val appCheckProvider: ValueProvider)
