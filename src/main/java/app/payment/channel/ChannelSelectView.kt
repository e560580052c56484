/*
 * The calls CardChannelPresenter makes on the channel picker: ending the refresh spinner, starting
 * a payment for a card, saving the chosen card and finishing, and reporting an error or a payment
 * result dialog.
 */
package app.payment.channel

import app.account.model.DialogInfo
import app.core.Callback
import app.pay.card.model.CardItem

/**
 * The channel picker as its presenter (CardChannelPresenter) sees it; the presenter hands itself
 * over through apply.
 */
interface ChannelSelectView : Callback<ChannelSelectPresenter> {
    fun finishRefreshing()
    fun submitPayment(item: CardItem, addChannelType: Int, isPlatinum: Boolean)
    fun saveSelectionAndFinish(pay: CardItem, remember: Int)
    fun onPayError(errorCode: Int, errorMessage: String?)
    fun showPaymentResult(dialogInfo: DialogInfo?)
}
