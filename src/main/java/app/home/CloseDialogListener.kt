/*
 * Ignores which button was pressed. It dismisses the dialog, clears conflictDialogShown as the
 * conflict dialog does, and then calls setDisconnectEnabled(true).
 */
package app.home

import android.content.DialogInterface

/**
 * "OK" on the VPN module error dialog: closes it and lets the button be tapped again.
 */
internal class CloseDialogListener(private val fragment: HomeFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        fragment.conflictDialogShown = false
        fragment.setDisconnectEnabled(true)
    }
}
