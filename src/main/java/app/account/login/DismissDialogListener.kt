/*
 * Click listener that closes the given dialog, and only if it is still showing.
 */
package app.account.login

import android.app.Dialog
import android.view.View

class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {

  override fun onClick(v: View) {
    if(dialog.isShowing){
      dialog.dismiss()
    }
  }
}
