/*
 * Runs login, registration and device binding as use cases on a TaskRunner and routes their
 * callbacks back to the login fragment. The constructor hands itself to the view through apply,
 * and LoginConfirmListener later reads the fragment's callback back as this presenter. Each
 * callback casts view to UserLoginFragment and checks isAdded before touching it, so results that
 * arrive after the fragment is detached are dropped. Login and register success both close the
 * activity's loading dialog, set a flag in AppConfig and pass the account name to onLoginSuccess.
 */
package app.account.login

import android.text.TextUtils
import app.config.AppConfig
import app.core.AsyncTask
import app.core.TaskRunner
import app.login.usecase.BindingDevicesUseCase
import app.login.usecase.LoginUseCase
import app.login.usecase.RegisterUseCase
import world.letsgo.booster.android.account.UserLoginActivity

class LoginPresenterImpl(private val useCaseHandler: TaskRunner,
                         private val view: LoginView,
                         private val loginUseCase: LoginUseCase,
                         private val registerUseCase: RegisterUseCase,
                         private val bindingDevicesUseCase: BindingDevicesUseCase) : LoginPresenter {

  
  init {
    view.apply(this)
  }

  override fun start() {
  }
  
  fun login(name: String, passWord: String){
    val requestValues = LoginUseCase.LoginRequestValues(name, passWord)
    useCaseHandler.execute(loginUseCase, requestValues, object : AsyncTask.TaskCallback<AsyncTask.TaskResult> {
      // LoginCallback also sends service failures here, so this path only hides the fragment's
      // loading indicator and never reports the failure code.
      override fun onStart() {
        if(!(view as UserLoginFragment).isAdded) return
        (view as UserLoginFragment).hideLoading()
      }

      override fun onSuccess(re : AsyncTask.TaskResult) {
        val response = re as LoginUseCase.LoginResponseValues
        if((view as UserLoginFragment).isAdded) {
          val accountName = response.accountName
          if((view as UserLoginFragment).isAdded) {
            ((view as UserLoginFragment).activity as UserLoginActivity?)?.hideLoadingDialog()
            // The flag is set before onLoginSuccess, so anything that runs during that call
            // already sees it as true.
            AppConfig.loginSucceeded = true
            (view as UserLoginFragment).onLoginSuccess(accountName)
          }
        }
      }
      
      override fun onError(code: Int, message: String?) {
        if(!(view as UserLoginFragment).isAdded) return
        if((view as UserLoginFragment).isAdded) {
          ((view as UserLoginFragment).activity as UserLoginActivity?)?.hideLoadingDialog()
          // With a null or empty message the loading dialog still closes, but no error dialog is
          // shown.
          if (!TextUtils.isEmpty(message)) {
            (view as UserLoginFragment).showErrorDialog(true, code, message!!)
          }
        }
      }
    })
  }
  
  /**
   * Same flow as login, but through RegisterUseCase; success sets AppConfig.registerSucceeded and
   * still reports through onLoginSuccess.
   */
  fun register(name: String, passWord: String){
    val requestValues = RegisterUseCase.RegisterRequestValues(name, passWord)
    useCaseHandler.execute(registerUseCase, requestValues, object : AsyncTask.TaskCallback<AsyncTask.TaskResult>{
      override fun onSuccess(response : AsyncTask.TaskResult) {
        val res = response as RegisterUseCase.RegisterResponseValues
        if((view as UserLoginFragment).isAdded) {
          val accountName = res.accountName
          if((view as UserLoginFragment).isAdded){
            ((view as UserLoginFragment).activity as UserLoginActivity?)?.hideLoadingDialog()
            AppConfig.registerSucceeded = true
            (view as UserLoginFragment).onLoginSuccess(accountName)
          }
        }
      }

      override fun onStart() {
        if(!(view as UserLoginFragment).isAdded) return
        (view as UserLoginFragment).hideLoading()
      }

      override fun onError(code: Int, message: String?) {
        if(!(view as UserLoginFragment).isAdded) return
        if((view as UserLoginFragment).isAdded) {
          ((view as UserLoginFragment).activity as UserLoginActivity?)?.hideLoadingDialog()
          // Passes false and no code, where login passes true and the error code.
          if (!TextUtils.isEmpty(message)) {
            (view as UserLoginFragment).showErrorDialog(false, null, message!!)
          }
        }
      }
    })
  }
  
  /**
   * Only onStart touches the fragment, hiding its loading indicator; BindingDevicesCallback also
   * routes service failures there, while success and error leave the UI as is.
   */
  fun bindDevices(userName: String) {
    val requestValues = BindingDevicesUseCase.BindingRequestValues(userName)
    useCaseHandler.execute(bindingDevicesUseCase, requestValues, object : AsyncTask.TaskCallback<AsyncTask.TaskResult>{
      override fun onStart() {
        if(!(view as UserLoginFragment).isAdded) return
        (view as UserLoginFragment).hideLoading()
      }

      override fun onSuccess(response : AsyncTask.TaskResult) {
        response as BindingDevicesUseCase.BindingResponseValues
      }

      override fun onError(code: Int, message: String?) {

      }
    })
  }
}
