/*
 * Presenter contract for login that adds nothing beyond what Startable declares.
 */
package app.account.login

import app.core.Startable

interface LoginPresenter : Startable
