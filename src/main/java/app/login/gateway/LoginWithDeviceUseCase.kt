/*
 * Gathers device details and asks the account service to bind the device, with
 * LoginWithDeviceCallback receiving the result. The name sent is the Bluetooth adapter's name.
 * Build.MODEL is used instead when there is no adapter, when reading the name throws, or when it
 * is null or empty. The call also sends a root flag and the system ANDROID_ID, or an empty string
 * when that ID is empty.
 */
package app.login.gateway

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import app.core.AsyncTask
import app.account.service.AccountServiceImpl
import app.core.util.FileLogger
import java.io.File
import world.letsgo.booster.android.application.LetsApplication

class LoginWithDeviceUseCase(private val accountRepository: AccountServiceImpl) : AsyncTask<LoginWithDeviceUseCase.LoginRequestValues, LoginWithDeviceUseCase.LoginResponseValues>() {
    override fun doInBackground(requestValue: LoginRequestValues) {
        var btName: String? = null
        var androidId = ""
        var isRoot = 0
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter != null) {
            try {
                btName = mBluetoothAdapter.name
            } catch (e: Exception) {
                e.printStackTrace()
                FileLogger.enqueue("Get Bluetooth Name error " + e)
                btName = Build.MODEL
            }

        }
        if (btName == null || "" == btName) {
            btName = Build.MODEL
        }

        // a "su" binary on any PATH entry marks the device as rooted
        val paths = System.getenv("PATH").split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i in paths.indices) {
            var path = paths[i]
            if (!path.endsWith("/")) {
                path = "$path/"
            }
            val file = File(path + "su")
            if (file.exists()) {
                isRoot = 1
                break
            }
        }
        val systemId = Settings.System.getString(LetsApplication.instance!!.contentResolver, Settings.System.ANDROID_ID)
        if (!TextUtils.isEmpty(systemId)) {
            androidId = systemId
        }

        accountRepository.bindDevice(btName, isRoot, androidId, LoginWithDeviceCallback(this))
    }

    /**
     * The request carries no values, because doInBackground gathers everything it sends.
     */
    class LoginRequestValues : AsyncTask.TaskParams

    class LoginResponseValues(var status: Int, var loginTip: String) : AsyncTask.TaskResult
}
