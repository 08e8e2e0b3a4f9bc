package xts.vault

/** An error from the device layer. */
class DeviceLayerError(message: String, cause: Throwable? = null) : Exception(message, cause)
