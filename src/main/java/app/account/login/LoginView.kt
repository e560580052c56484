/*
 * View side of login, typed as a Callback of LoginPresenter.
 */
package app.account.login

import app.core.Callback

interface LoginView : Callback<LoginPresenter>
