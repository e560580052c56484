package app.config

/**
 * Process-wide mutable settings; lastUpdate, purchaseOrigin and purchaseLevel stay null until assigned.
 */
object AppConfig {

  const val ZERO = 0
  var status = ZERO

  var lastUpdate: Long? = null ;

  var logLevel = 2;

  var wxAppId = "" ;

  var purchaseOpenTime : Long = 0 ;

  var purchaseOrigin : String? = null ;
  var purchaseLevel : String? = null ;

  var registerSucceeded = false;

  var loginSucceeded = false ;

}
