/*
 * Handles the result of a line-version task for one connection type. On success it passes the
 * connection type, line and version to HomeFragment.startLink, so the presenter's view must be a
 * HomeFragment. Errors go to onLinkError, and a starting task calls handleGidMismatch.
 */
package app.home

import app.core.AsyncTask
import app.nodeline.usecase.LineVersionUseCase

internal class ConnectCallback(private val presenter: HomePresenter, private val connType: String) :
    AsyncTask.TaskCallback<LineVersionUseCase.LineVersionResponseValues> {
    override fun onSuccess(response: LineVersionUseCase.LineVersionResponseValues) {
        (presenter.homeView as HomeFragment).startLink(
            connType,
            response.lineBean,
            response.lineVersion
        )
    }

    override fun onError(networkError: Int, message: String) {
        presenter.homeView.onLinkError(networkError, message)
    }

    override fun onStart() {
        presenter.homeView.handleGidMismatch()
    }
}
