/*
 * Drives the Home view from the current-line request. A dialog is shown only after the line name,
 * errors are dropped without any effect on screen, and onStart hands over to the view's
 * handleGidMismatch.
 */
package app.home

import app.core.AsyncTask
import app.nodeline.usecase.GetLineUseCase

/**
 * Used by start() for the line request. It shows the current line name, then any dialog the
 * response carries.
 */
internal class CurrentLineCallback(private val presenter: HomePresenter) :
    AsyncTask.TaskCallback<GetLineUseCase.GetLineResponse> {
    override fun onSuccess(response: GetLineUseCase.GetLineResponse) {
        if (response != null) {
            presenter.homeView.showCurrentLine(response.name)
            if (response.response != null) {
                presenter.homeView.showDialog(response.response!!)
            }
        }
    }

    override fun onError(networkError: Int, message: String) {
    }

    override fun onStart() {
        presenter.homeView.handleGidMismatch()
    }
}
