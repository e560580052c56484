/*
 * Asks the line manager for its lines at the manager's current version and lets a
 * LineByCountryCallback match them against the given ip, reporting the match's first element as
 * country.
 */
package app.nodeline.usecase

import app.account.service.LineManager
import app.core.AsyncTask

class LineByIpUseCase(private val mRepository: LineManager) :
    AsyncTask<LineByIpUseCase.IpRequestValues, LineByIpUseCase.CountryResponseValues>() {

    override fun doInBackground(requestValues: IpRequestValues) {
        val ip = requestValues.ip
        mRepository.requestLines(mRepository.getVersion(), LineByCountryCallback(this, ip))
    }

    class IpRequestValues(val ip: String) : TaskParams
    class CountryResponseValues(val country: String) : TaskResult
}
