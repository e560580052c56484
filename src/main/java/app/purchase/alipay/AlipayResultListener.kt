package app.purchase.alipay

/**
 * Declares nothing; holders are cast to PurchaseBFragment when a result arrives.
 */
interface AlipayResultListener
