package app.purchase.model

import java.io.Serializable

/**
 * Holds the currency with its item and discount lines; all three may be null.
 */
class Order : Serializable {
    var currency: String?
    var items: List<OrderItem>?
    var discounts: List<OrderItem>?

    class OrderItem(
        var itemId: Int,
        var channelId: Int,
        var days: Int,
        var price: Double,
        var amount: Double
    )

    constructor(currency: String?, items: List<OrderItem>?, discounts: List<OrderItem>?) {
        this.currency = currency
        this.items = items
        this.discounts = discounts
    }
}
