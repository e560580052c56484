/*
 * Serializable card record with cardId, brand, last4 and status, all non-null strings set by the
 * constructor.
 */
package app.purchase.model

import java.io.Serializable

class PaymentCard : Serializable {
    var cardId: String
    var brand: String
    var last4: String
    var status: String

    constructor(cardId: String, brand: String, last4: String, status: String) {
        this.cardId = cardId
        this.brand = brand
        this.last4 = last4
        this.status = status
    }
}
