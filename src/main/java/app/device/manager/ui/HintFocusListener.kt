/*
 * Rebuilds the password field's hint from string resources on every focus change, so the added
 * requirement text goes away again once focus leaves.
 */
package app.device.manager.ui

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import world.prima.vpn.android.pro.R

/**
 * Shows the new-password hint with its length requirement while the field has focus.
 */
class HintFocusListener(private val fragment: DeviceManagerFragment, private val hintView: TextInputLayout) :
    View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Fragment.getString needs the fragment attached, or it throws IllegalStateException.
        val hint = fragment.getString(R.string.registered_or_login_ed_hint_password)
        hintView.hint = if (hasFocus) hint + fragment.getString(R.string.registerd_or_login_ed_require) else hint
    }
}
