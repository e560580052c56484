package app.device

/**
 * One device of the account, as the device list shows it.
 */
class DeviceInfo(val deviceId: String?, val name: String?, val system: String?)
