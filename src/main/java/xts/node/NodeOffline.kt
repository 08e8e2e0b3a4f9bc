package xts.node

/** The node could not be reached or gave no usable reply. */
class NodeOffline(message: String, cause: Throwable? = null) : Exception(message, cause)
