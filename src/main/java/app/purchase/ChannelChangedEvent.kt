package app.purchase

/**
 * Posted on the RxBus when the remembered pay channel was cleared (its card removed).
 */
class ChannelChangedEvent
