package app.pay.card.model

import java.io.Serializable

/**
 * One row of the channel picker: a pay channel, or one saved card of the "stripe" channel.
 */
class CardItem(
    @JvmField val channel: String,
    @JvmField val name: String?,
    @JvmField val cardId: String?,
    @JvmField val brand: String?,
    @JvmField val last4: String?,
    @JvmField val status: String?,
    @JvmField var selected: Boolean
) : Serializable
