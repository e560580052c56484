/*
 * Takes the result of a country lookup and shows its country on the home view. A failed lookup is
 * ignored, and a starting task calls handleGidMismatch through the presenter's view.
 */
package app.home

import app.core.AsyncTask
import app.nodeline.usecase.LineByIpUseCase

internal class IpCallback(private val presenter: HomePresenter) :
    AsyncTask.TaskCallback<LineByIpUseCase.CountryResponseValues> {
    override fun onSuccess(response: LineByIpUseCase.CountryResponseValues) {
        val country = response.country
        presenter.homeView.showCurrentCountry(country)
    }

    override fun onError(networkError: Int, message: String) {
    }

    override fun onStart() {
        presenter.homeView.handleGidMismatch()
    }
}
