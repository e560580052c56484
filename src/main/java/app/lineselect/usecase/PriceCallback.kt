/*
 * Turns the pay service's price JSON into the platinum price minus the standard price and sends
 * it, with the currency, to PriceDifferUseCase's callback. onError only calls callback.onStart.
 * onServerError forwards the code and message.
 */
package app.lineselect.usecase

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONArray
import org.json.JSONObject

class PriceCallback(
    /**
     * 价格差用例
     */
    val useCase: PriceDifferUseCase
) : PayCallbacks.PayResultCallback {

    override fun onSuccess(jsonService: JSONObject?, dialog: DialogInfo?) {
        var pastCost = 0.0
        var nowCost = 0.0
        // This default is kept only when jsonService is null; otherwise optString's result
        // replaces it.
        var currency = "us$"
        if (jsonService != null) {
            currency = jsonService.optString("currency")
            val channels: JSONArray? = jsonService.optJSONArray("channels")
            if (channels != null && channels.length() > 0) {
                val size = channels.length()
                // Each channel overwrites whichever price it carries, so the last channel with a
                // standard or platinum object wins; platinum 9.99 followed by 12.99 leaves
                // pastCost at 12.99.
                for (index in 0 until size) {
                    val channelItem: JSONObject? = channels.optJSONObject(index)
                    if (channelItem != null) {
                        val standard: JSONObject? = channelItem.optJSONObject("standard")
                        if (standard != null) {
                            // optDouble yields NaN when price is missing or not numeric, which
                            // makes the difference NaN.
                            nowCost = standard.optDouble("price")
                        }
                        val platinum: JSONObject? = channelItem.optJSONObject("platinum")
                        if (platinum != null) {
                            pastCost = platinum.optDouble("price")

                        }
                    }
                }
            }
        }
        // Platinum 9.99 and standard 4.99 give 5.0; with no channels both prices stay 0.0, so the
        // difference is 0.0.
        useCase.callback.onSuccess(PriceDifferUseCase.ResponseValues(pastCost - nowCost, currency))
    }

    override fun onError(code: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }

}
