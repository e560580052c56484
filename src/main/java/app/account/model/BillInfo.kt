/*
 * Plain mutable holder for an order's callback URL, app id and bill id.
 */
package app.account.model

/**
 * All three fields start null and are set independently; none is required.
 */
class BillInfo {

  var callbackUrl: String?=null
  var appId:String?=null
  var billId:String?=null

}
