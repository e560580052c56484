package app.account.model

/**
 * All three fields start null and are set independently; none is required.
 */
class AccountCredentials {

  var userName: String?=null
  var password:String?=null
  var sessionToken:String?=null

}
