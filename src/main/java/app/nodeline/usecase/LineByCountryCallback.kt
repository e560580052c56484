/*
 * Reduces a line list to one node for the use case; errors pass through with their code and
 * message, and failures become onStart.
 */
package app.nodeline.usecase

import app.lineselect.model.LineBean
import app.account.model.DialogInfo
import app.account.service.LineStore
import org.json.JSONObject

class LineByCountryCallback(
    private val useCase: LineByIpUseCase,
    private val country: String
) : LineStore.LineCallback {

    override fun onSuccess(lineBean: LineBean, result: DialogInfo?) {
        val nodes = lineBean.nodes
        for (node in nodes) {
            // Entries keyed "00" are skipped; with country "US", ("00","US") is passed over and
            // ("us1","US") reports "us1". If no entry matches, no callback runs.
            if (node.first != "00" && node.second.contains(country)) {
                useCase.callback.onSuccess(LineByIpUseCase.CountryResponseValues(node.first))
                break
            }
        }
    }

    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }

    override fun onFailure(code: Int) {
        useCase.callback.onStart()
    }
}
