package a8

/** A camera listener handed to consumers. */
class CameraListener
