package app.purchase.model

import java.io.Serializable

/**
 * Holds the currency with its standard and platinum plans; all three may be null.
 */
class Order : Serializable {
    var currency: String?
    var standardPlans: List<OrderItem>?
    var platinumPlans: List<OrderItem>?

    class OrderItem(
        var itemId: Int,
        var channelId: Int,
        var days: Int,
        var price: Double,
        var amount: Double
    )

    constructor(currency: String?, standardPlans: List<OrderItem>?, platinumPlans: List<OrderItem>?) {
        this.currency = currency
        this.standardPlans = standardPlans
        this.platinumPlans = platinumPlans
    }
}
