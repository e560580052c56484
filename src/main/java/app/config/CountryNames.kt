/*
 * Maps a lowercase two-letter country code to a localized display name, read from the app's string
 * resources through the application instance. Matching is exact and case-sensitive, so "US" or "
 * us" falls through to the fallback name. Only the codes listed in the when block have names of
 * their own; every other input, including an empty string, gets the same fallback. getText returns
 * a CharSequence, which toString turns into plain text without styling.
 */
package app.config

import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

object CountryNames {

  /**
   * Adding a country needs both a branch here and a string resource. Note that the branch for
   * Britain is "uk", not "gb".
   */
  fun getCountryName(country: String): String {
    // Every branch needs the application instance to be set, or the !! throws
    // NullPointerException. India's string is R.string.india: "in" is a Java keyword, so no field of
    // a generated R.java can bear it.
    when (country) {
      "ae" -> return LetsApplication.instance!!.getText(R.string.ae).toString()
      "au" -> return LetsApplication.instance!!.getText(R.string.au).toString()
      "br" -> return LetsApplication.instance!!.getText(R.string.br).toString()
      "ca" -> return LetsApplication.instance!!.getText(R.string.ca).toString()
      "cn" -> return LetsApplication.instance!!.getText(R.string.cn).toString()
      "de" -> return LetsApplication.instance!!.getText(R.string.de).toString()
      "fr" -> return LetsApplication.instance!!.getText(R.string.fr).toString()
      "hk" -> return LetsApplication.instance!!.getText(R.string.hk).toString()
      "in" -> return LetsApplication.instance!!.getText(R.string.india).toString()
      "ir" -> return LetsApplication.instance!!.getText(R.string.ir).toString()
      "it" -> return LetsApplication.instance!!.getText(R.string.it).toString()
      "jp" -> return LetsApplication.instance!!.getText(R.string.jp).toString()
      "kr" -> return LetsApplication.instance!!.getText(R.string.kr).toString()
      "my" -> return LetsApplication.instance!!.getText(R.string.my).toString()
      "pk" -> return LetsApplication.instance!!.getText(R.string.pk).toString()
      "ru" -> return LetsApplication.instance!!.getText(R.string.ru).toString()
      "sg" -> return LetsApplication.instance!!.getText(R.string.sg).toString()
      "th" -> return LetsApplication.instance!!.getText(R.string.th).toString()
      "tw" -> return LetsApplication.instance!!.getText(R.string.tw).toString()
      "uk" -> return LetsApplication.instance!!.getText(R.string.uk).toString()
      "us" -> return LetsApplication.instance!!.getText(R.string.us).toString()
      "za" -> return LetsApplication.instance!!.getText(R.string.za).toString()
    }
    // Fallback for any code without a branch, read from R.string.unknow; like the branches, it
    // needs the application instance to be set.
    return LetsApplication.instance!!.getText(R.string.unknow).toString()
  }

}
