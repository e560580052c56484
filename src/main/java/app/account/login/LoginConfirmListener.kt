/*
 * Confirms a login from a dialog: the click closes the dialog if it is showing, then, when the
 * fragment has a callback and an activity, shows the loading dialog and starts login with the
 * stored name and password.
 */
package app.account.login

import android.app.Dialog
import android.view.View
import world.letsgo.booster.android.account.UserLoginActivity

class LoginConfirmListener (private val loginView: UserLoginFragment,
                            private val dialog: Dialog,
                            private val userName: String,
                            private val password: String) : View.OnClickListener {
 
  override fun onClick(v: View) {
    if(dialog.isShowing){
      dialog.dismiss()
    }
    
    val loginPresenter = loginView.callback
    if (loginPresenter != null) {
      val activity  = loginView.activity as UserLoginActivity?
      if(activity != null) {
        activity.showLoadingDialog()
        (loginPresenter as LoginPresenterImpl).login(userName, password)
      }
    }
  }

}
