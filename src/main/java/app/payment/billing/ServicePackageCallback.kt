/*
 * Parses the package listing from PayManager.load into an Order and the payment account for one
 * channel. Only channels whose ucid matches channelUcid, ignoring case, are read; for each, the
 * standard and platinum items become OrderItems stamped with the channel's cid, and its card list
 * becomes PaymentCards. The top-level currency and default_day are delivered with them as
 * ServicePackageResponseValues to ServicePackageUseCase's callback.
 */
package app.payment.billing

import android.text.TextUtils
import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.purchase.model.Order
import app.purchase.model.PaymentAccount
import app.purchase.model.PaymentCard
import org.json.JSONObject

class ServicePackageCallback(private val useCase: ServicePackageUseCase, private val channelUcid: String) : PayCallbacks.PayResultCallback {

    override fun onServerError(code: Int, message: String?, body: JSONObject?) {
        useCase.callback.onError(code, message)
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onSuccess(result: JSONObject?, dialogInfo: DialogInfo?) {
        if (!TextUtils.isEmpty(result.toString())) {
            val currency = result!!.optString("currency")
            // A missing default_day becomes 0 through optInt.
            val defaultDay = result.optInt("default_day")
            val channels = result.optJSONArray("channels")
            if (channels == null || TextUtils.isEmpty(channels.toString())) {
                return
            }
            val length = channels.length()
            var standardItems: MutableList<Order.OrderItem>? = null
            var platinumItems: MutableList<Order.OrderItem>? = null
            var channel: PaymentAccount? = null
            for (i in 0..length) {
                val channelObj = channels.optJSONObject(i)
                if (channelObj == null) {
                    continue
                }
                val ucid = channelObj.optString("ucid")
                // Matching ignores case, so a requested ucid "Stripe" selects a channel listed as
                // "stripe"; channels that do not match add nothing.
                if (ucid.equals(channelUcid, ignoreCase = true)) {
                    // Every item built below carries this channel-level cid rather than one read
                    // from the item.
                    val cid = channelObj.optInt("cid")
                    val standard = channelObj.optJSONObject("standard")
                    if (standard != null) {
                        val standardItemsArray = standard.optJSONArray("items")
                        if (standardItemsArray != null) {
                            val standardItemsSize = standardItemsArray.length()
                            if (standardItemsSize > 0) {
                                // A new list is made only for a non-empty items array, so if
                                // several channels match, a later one with items replaces the
                                // earlier list while one without items leaves it in place.
                                standardItems = ArrayList<Order.OrderItem>()
                                for (j in 0..(standardItemsSize-1)) {
                                    val obj = standardItemsArray.optJSONObject(j)
                                    if (obj != null) {
                                        val sid = obj.optInt("sid")
                                        val day = obj.optInt("day")
                                        val price = obj.optDouble("price")
                                        // Both price fields default to NaN when missing; OrderItem
                                        // takes total_prices before price.
                                        val priceTotalByDay = obj.optDouble("total_prices")
                                        standardItems.add(Order.OrderItem(sid, cid, day, priceTotalByDay, price))
                                    }
                                }
                            }
                        }
                    }
                    val platinum = channelObj.optJSONObject("platinum")
                    if (platinum != null) {
                        val platinumItemsArray = platinum.optJSONArray("items")
                        if (platinumItemsArray != null) {
                            val platinumItemsSize = platinumItemsArray.length()
                            if (platinumItemsSize > 0) {
                                // Platinum items follow the same rules as the standard ones above,
                                // in their own list.
                                platinumItems = ArrayList<Order.OrderItem>()
                                for (j in 0..(platinumItemsSize-1)) {
                                    val obj = platinumItemsArray.optJSONObject(j)
                                    if (obj != null) {
                                        val sid = obj.optInt("sid")
                                        val day = obj.optInt("day")
                                        val price = obj.optDouble("price")
                                        val priceTotalByDay = obj.optDouble("total_prices")
                                        platinumItems.add(Order.OrderItem(sid, cid, day, priceTotalByDay, price))
                                    }
                                }
                            }
                        }
                    }
                    val chName = channelObj.optString("name")
                    var cards: MutableList<PaymentCard>? = null
                    val cardListArray = channelObj.optJSONArray("card_list")
                    if (cardListArray != null && !TextUtils.isEmpty(cardListArray.toString())) {
                        val cardListSize = cardListArray.length()
                        if (cardListSize > 0) {
                            // cards stays null unless the channel has at least one card entry;
                            // entries that are not objects are skipped, and missing card fields
                            // become empty strings.
                            cards = ArrayList<PaymentCard>()
                            for (k in 0..(cardListSize-1)) {
                                val cardObj = cardListArray.optJSONObject(k)
                                if (cardObj != null) {
                                    val card = PaymentCard(cardObj.optString("card_id"), cardObj.optString("brand"), cardObj.optString("last4"), cardObj.optString("card_status"))
                                    cards.add(card)
                                }
                            }
                        }
                    }
                    // Each matching channel replaces the account, so the last match in the array
                    // wins.
                    channel = PaymentAccount(cid, ucid, chName, cards)
                }
                if(i == length){
                    break;
                }
            }
            // The Order is built even when no channel matched, in which case both item lists and
            // the account are null.
            val order = Order(currency, standardItems, platinumItems)
            useCase.callback.onSuccess(ServicePackageUseCase.ServicePackageResponseValues(order, channel, defaultDay))
        } else {
            // This branch delivers a response with order, account and default day all null.
            useCase.callback.onSuccess(ServicePackageUseCase.ServicePackageResponseValues(null, null, null))
        }
    }
}
