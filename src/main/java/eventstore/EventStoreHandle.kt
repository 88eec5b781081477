package eventstore

/** A store where events wait until they are sent. */
class EventStoreHandle
