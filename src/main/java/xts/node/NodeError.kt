package xts.node

/** A node rejection — its error code and message. */
class NodeError(val code: String, message: String) : Exception(message)
