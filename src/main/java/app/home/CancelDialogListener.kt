/*
 * Dismisses the dialog whichever button was pressed, since which is ignored, and then clears the
 * fragment's conflictDialogShown flag.
 */
package app.home

import android.content.DialogInterface

/**
 * "Got it" on the conflict dialog: closes it, so it may be shown again.
 */
internal class CancelDialogListener(private val fragment: HomeFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        fragment.conflictDialogShown = false
    }
}
