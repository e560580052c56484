/*
 * Recolors the dialog's confirm button on every keystroke. Only onTextChanged does anything.
 */
package app.device.manager.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import androidx.core.content.ContextCompat
import world.prima.vpn.android.pro.R

/**
 * Tints the confirm button of the password dialog: active once a new password is typed, which is
 * the only thing PasswordUpdateClickListener checks before sending.
 */
class PasswordInputWatcher(private val fragment: DeviceManagerFragment, private val button: Button) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null or empty text gives the inactive color. Only the background color changes, and the
        // button's enabled state is left alone.
        val color = if (s.isNullOrEmpty()) R.color.channel_not_use else R.color.dialog_leftbtn_color
        // requireContext throws IllegalStateException if the fragment is detached when the text
        // changes.
        button.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), color))
    }

    override fun afterTextChanged(s: Editable?) {}
}
