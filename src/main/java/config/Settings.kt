package config

/** Settings a camera session starts with. */
class Settings
