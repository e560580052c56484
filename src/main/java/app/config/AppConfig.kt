package app.config

/**
 * Process-wide mutable settings; lastUpdate, host and region stay null until assigned.
 */
object AppConfig {

  const val ZERO = 0
  var status = ZERO

  var lastUpdate: Long? = null ;

  var mode = 2;

  var token = "" ;

  var timeout : Long = 0 ;

  var host : String? = null ;
  var region : String? = null ;

  var debug = false;

  var enabled = false ;

}
