package shared

/** Camera provider a session binds its use cases to. */
class Provider
