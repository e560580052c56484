package app.purchase.model

import java.io.Serializable

/**
 * Holds an order id with its item and discount lines; all three may be null.
 */
class Order : Serializable {
    var orderId: String?
    var items: List<OrderItem>?
    var discounts: List<OrderItem>?

    class OrderItem(
        var itemId: Int,
        var quantity: Int,
        var days: Int,
        var price: Double,
        var amount: Double
    )

    constructor(orderId: String?, items: List<OrderItem>?, discounts: List<OrderItem>?) {
        this.orderId = orderId
        this.items = items
        this.discounts = discounts
    }
}
