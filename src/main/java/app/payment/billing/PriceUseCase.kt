/*
 * Fetches the package listing through PayManager.load and finds one package's price in it:
 * doInBackground hands the sid to PriceCallback, which calls findPrice on the reply.
 */
package app.payment.billing

import app.core.AsyncTask
import app.account.service.PayManager
import org.json.JSONObject

class PriceUseCase(private val mPayRep: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    /**
     * Returns the price of the first item whose sid matches, searching only channels with ucid
     * "stripe" and their standard items before platinum ones; returns null for a null response or
     * no match. For sid "12" and an item {"sid":12,"price":9.99} it returns 9.99.
     */
    fun findPrice(sid: String, rsp: JSONObject?): Double? {
        if(rsp != null){
            val channels = rsp.optJSONArray("channels")
            if (channels != null && channels.length()>0) {
                val length = channels.length()
                for(i in 0..(length-1)){
                    val channel = channels.optJSONObject(i)
                    if (channel != null && channel.optString("ucid") == "stripe"){
                        val standard = channel.optJSONObject("standard")
                        var price: Double? = null
                        if(standard != null){
                            val items = standard.optJSONArray("items")
                            if (items != null && items.length() > 0) {
                                val pkgSize = items.length()
                                for(j in 0..(pkgSize-1)){
                                    var item = items.optJSONObject(j)
                                    // The item's sid is read as an int and turned into text, so a
                                    // missing sid compares as "0" and a request sid such as "012"
                                    // never matches 12.
                                    if(sid.equals(item.optInt("sid").toString(), ignoreCase = true)){
                                        // If the matching item has no price, optDouble gives NaN,
                                        // which is still returned as a found price.
                                        price = item.optDouble("price")
                                        return price
                                    }
                                }
                            }
                        }
                        // Platinum items are searched only when the standard tier had no match in
                        // this channel.
                        val platinum = channel.optJSONObject("platinum")
                        if(platinum != null){
                            val items = platinum.optJSONArray("items")
                            if (items != null && items.length() > 0) {
                                val pkgSize = items.length()
                                for(j in 0..(pkgSize-1)){
                                    var item = items.optJSONObject(j)
                                    if(sid.equals(item.optInt("sid").toString(), ignoreCase = true)){
                                        price = item.optDouble("price")
                                        return price
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    override fun doInBackground(requestValues: TaskParams) {
        val mRequestValues = requestValues as PriceRequestValues
        val sid = mRequestValues.sid
        mPayRep.load(PriceCallback(this, sid))
    }

    class PriceRequestValues(var sid: String) : TaskParams

    class PriceResponseValues(var price: Double) : TaskResult
}
