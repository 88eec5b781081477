package backends

/** The registry of transport backends that events are sent through. */
class BackendLookup
