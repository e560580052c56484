/*
 * Runs four account tasks (device list, password change, device removal, password recovery)
 * through the shared TaskRunner and sends each result to the device manager fragment and its
 * activity. Each public method builds a request value, calls useCaseHandler.execute and passes an
 * anonymous callback with onStart, onSuccess and onError. Every onStart calls hideLoading on the
 * fragment. The password-change, removal and recovery callbacks also call hideLoadingDialog on the
 * activity, so the caller is expected to show that dialog before calling them, as
 * PasswordUpdateClickListener does.
 */
package app.device.manager.ui

import app.core.util.requireView
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.account.ChangePasswordUseCase
import app.account.DeviceListUseCase
import app.account.PasswordRecoveryUseCase
import app.account.RemoveDeviceUseCase
import app.core.AsyncTask
import app.core.TaskRunner
import world.letsgo.booster.android.home.HomeActivity
import world.prima.vpn.android.pro.R

/**
 * Every callback checks isAdded first because results can arrive after the fragment has left its
 * activity. The view is cast to DeviceManagerFragment throughout, so any other
 * DeviceManagerView passed in would fail that cast.
 */
internal class DeviceManagerPresenterImpl(val useCaseHandler: TaskRunner, private val view: DeviceManagerView, private val updatePasswordUseCase : ChangePasswordUseCase, private val deviceListUseCase: DeviceListUseCase, private val removeDeviceUseCase : RemoveDeviceUseCase, private val showPasswordUseCase : PasswordRecoveryUseCase) : DeviceManagerPresenter {

    /**
     * Passes this presenter to the view's apply method as soon as the presenter is constructed.
     */
    init {
        view.apply(this)
    }

    /**
     * Does nothing, so no data is loaded until a caller invokes loadDeviceList itself.
     */
    override fun start() {
    }

    /**
     * Fetches the account's devices, with refresh and userName packed into one request value, and
     * shows the account details and the device list on success.
     */
    fun loadDeviceList(refresh : Boolean, userName : String) {
        val requestValue = DeviceListUseCase.DeviceListRequestValues(refresh, userName)
        useCaseHandler.execute(deviceListUseCase, requestValue, object : AsyncTask.TaskCallback<DeviceListUseCase.DeviceListResponse?> {
            override fun onSuccess(response: DeviceListUseCase.DeviceListResponse?) {
                // A null response is handled like a detached fragment: the callback returns
                // without touching the UI.
                if(!(view as DeviceManagerFragment).isAdded || response == null) {
                    return
                }
                (view as DeviceManagerFragment).showUserInfo(response.getLevel(), response.getUserName(), response.getExpiryTime())
                // The account details above are shown even when the response has no device list;
                // showDeviceList is only called for a non-null list.
                if(response.getDevices() != null) {
                    (view as DeviceManagerFragment).showDeviceList(response.getDevices()!!)
                }
            }

            override fun onStart() {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }
                (view as DeviceManagerFragment).hideLoading()
            }

            // Both the numeric code and the nullable message go to the fragment, which decides how
            // to present them.
            override fun onError(errCode : Int, errMsg:String?) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }
                (view as DeviceManagerFragment).showErrorMessage(errCode, errMsg)
            }
        })
    }

    /**
     * Sends the new password for userName; the response content is never read, so success is
     * judged only by onSuccess being called.
     */
    fun updatePassword(userName : String, newPassword : String) {
        val requestValue = ChangePasswordUseCase.ChangePasswordRequestValues(userName, newPassword)
        useCaseHandler.execute(updatePasswordUseCase, requestValue, object : AsyncTask.TaskCallback<ChangePasswordUseCase.ChangePasswordResponse?> {
            override fun onSuccess(response: ChangePasswordUseCase.ChangePasswordResponse?) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }

                (view as DeviceManagerFragment).let {
                    if(it.isAdded){
                        it.mDeviceManagerActivity?.hideLoadingDialog()
                        // Dismisses the fragment's dialog only when it exists and is still on
                        // screen.
                        if(it.dialog!=null && it.dialog!!.isShowing) {
                            it.dialog!!.dismiss()
                        }
                    }
                }
            }

            override fun onStart() {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }
                (view as DeviceManagerFragment).hideLoading()
            }

            override fun onError(errCode : Int, errMsg:String?) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }

                (view as DeviceManagerFragment).let{
                    if(it.isAdded){
                        it.mDeviceManagerActivity?.hideLoadingDialog()
                        // A null or empty message leaves only the loading dialog hidden, with no
                        // error shown; otherwise a dialog titled with the error string resource
                        // displays the message.
                        if(!TextUtils.isEmpty(errMsg)){
                            val errTitle = it.mDeviceManagerActivity!!.getString(R.string.dialog_title_error)
                            it.showMessageDialog(false, errTitle, errMsg!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * Removes deviceId from the account. isCurrent chooses the outcome: true signs the user out
     * and returns to HomeActivity, false only shows a success toast.
     */
    fun removeDevice(isCurrent : Boolean, userName: String, deviceId : String) {
        val requestValue = RemoveDeviceUseCase.RemoveDeviceRequestValues(userName, deviceId)
        useCaseHandler.execute(removeDeviceUseCase, requestValue, object : AsyncTask.TaskCallback<RemoveDeviceUseCase.RemoveDeviceResponse?> {
            override fun onSuccess(response: RemoveDeviceUseCase.RemoveDeviceResponse?) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }

                (view as DeviceManagerFragment).let {
                    if(it.isAdded) {
                        it.mDeviceManagerActivity?.hideLoadingDialog()
                        if (isCurrent) {
                            val intent = Intent(it.mDeviceManagerActivity, HomeActivity::class.java)
                            intent.putExtra("RemoveCurrentAccount", true)
                            // Clears the login flag in the "Lets_events" preferences before
                            // HomeActivity starts, so the next screen reads the user as logged
                            // out; apply() writes it asynchronously.
                            it.mDeviceManagerActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("user_login_success",
                                false).apply()
                            it.mDeviceManagerActivity!!.startActivity(intent)
                            // Closes the device manager activity so it is not left on the back
                            // stack behind HomeActivity.
                            it.mDeviceManagerActivity!!.finish()
                        } else {
                            it.showToast(it.mDeviceManagerActivity!!.getString(R.string.toast_success_remove_device), null)
                        }
                    }

                    // Runs after either branch, including after finish() in the current-device
                    // case, so the fragment is refreshed with the updated account details and
                    // device list whenever the response is non-null.
                    if(response != null) {
                        (view as DeviceManagerFragment).showUserInfo(response.getLevel(), response.getUserName(), response.getExpiryTime())
                        if(response.getDevices() != null) {
                            (view as DeviceManagerFragment).showDeviceList(response.getDevices()!!)
                        }
                    }
                }
            }

            override fun onStart() {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }

                (view as DeviceManagerFragment).hideLoading()
            }

            override fun onError(errCode : Int, errMsg:String?) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }

                (view as DeviceManagerFragment).let{
                    if(it.isAdded){
                        it.mDeviceManagerActivity?.hideLoadingDialog()
                        if(!TextUtils.isEmpty(errMsg)){
                            // Removal errors appear as a toast, not as the dialog used by
                            // updatePassword; empty messages show nothing.
                            it.showToast(errMsg!!, null)
                        }
                    }
                }
            }
        })
    }

    fun showPassword(userName: String) {
        val requestValues = PasswordRecoveryUseCase.PasswordRecoveryRequestValues(userName)
        // Unlike the other callbacks, this one declares a non-null response type.
        useCaseHandler.execute(showPasswordUseCase, requestValues, object : AsyncTask.TaskCallback<PasswordRecoveryUseCase.PasswordRecoveryResponse> {

            override fun onSuccess(response: PasswordRecoveryUseCase.PasswordRecoveryResponse) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }
                val password = response.getPassword()
                // Switch the icon to the "visible" state and show the plain password
                (view as DeviceManagerFragment).let {
                    if(it.isAdded) {
                        it.mDeviceManagerActivity?.hideLoadingDialog()
                        // Both widgets are looked up from the fragment's root view on each
                        // success: the icon switches to the visibility drawable and the text view
                        // receives the recovered password.
                        it.requireView().findViewById<ImageView>(R.id.im_pw_show_hide_icon).setImageDrawable(ContextCompat.getDrawable(it.mDeviceManagerActivity!!, R.drawable.ic_visibility_password))
                        it.requireView().findViewById<TextView>(R.id.tv_password_show).text = password
                    }
                }
            }

            override fun onStart() {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }
                (view as DeviceManagerFragment).hideLoading()
            }

            // Errors go to showErrorMessage, the same as in loadDeviceList.
            override fun onError(errCode : Int, errMsg:String?) {
                if(!(view as DeviceManagerFragment).isAdded) {
                    return
                }
                (view as DeviceManagerFragment).showErrorMessage(errCode, errMsg)
            }

        })
    }
}
