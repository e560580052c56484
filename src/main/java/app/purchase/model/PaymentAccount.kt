/*
 * Holds a payment account's accountId, ucid, name and cards; only cards may be null.
 */
package app.purchase.model

class PaymentAccount {
    var accountId: Int
    var ucid: String
    var name: String
    var cards: List<PaymentCard>?

    constructor(accountId: Int, ucid: String, name: String, cards: List<PaymentCard>?) {
        this.accountId = accountId
        this.ucid = ucid
        this.name = name
        this.cards = cards
    }
}
