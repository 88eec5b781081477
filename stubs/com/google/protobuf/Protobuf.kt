// Stand-in for the shrunk protobuf runtime's byte string and message types.
package com.google.protobuf

/** An immutable byte string. */
class m_2

/** A protobuf message. */
class p1_2
