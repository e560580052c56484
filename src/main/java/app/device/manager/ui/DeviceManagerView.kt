/*
 * These are the calls the presenter makes on the device manager screen: hide loading, show an
 * error, show the account summary and show the device list.
 */
package app.device.manager.ui

import app.core.Callback
import app.device.DeviceInfo

/**
 * The device manager screen as its presenter sees it.
 */
interface DeviceManagerView : Callback<DeviceManagerPresenter> {
    fun hideLoading()
    fun showErrorMessage(code: Int, message: String?)
    fun showUserInfo(level: Int, accountName: String, leftTime: Long)
    fun showDeviceList(deviceList: List<DeviceInfo>)
}
