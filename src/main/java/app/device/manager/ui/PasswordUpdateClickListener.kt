/*
 * Handles the password-change button. When the input holds text and the fragment has a presenter,
 * it shows the activity's loading dialog, then asks the presenter to update the password. The user
 * name comes from the tv_user_name view, and the presenter's callbacks hide the dialog. Empty
 * input does nothing.
 */
package app.device.manager.ui

import app.core.util.requireView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import world.prima.vpn.android.pro.R

class PasswordUpdateClickListener : View.OnClickListener {

    private var fragment: DeviceManagerFragment
    private var passwordInput : AppCompatEditText

    constructor(fragment: DeviceManagerFragment, passwordInput : AppCompatEditText){
        this.fragment = fragment
        this.passwordInput = passwordInput
    }

    override fun onClick(p0: View?) {

        if(!TextUtils.isEmpty(passwordInput.text.toString())){
            if(fragment.presenter!= null){
                fragment.mDeviceManagerActivity!!.showLoadingDialog()
                (fragment.presenter!! as DeviceManagerPresenterImpl).updatePassword(fragment.requireView().findViewById<TextView>(R.id.tv_user_name).text.toString(), passwordInput.text.toString())
            }
        }
    }
}
