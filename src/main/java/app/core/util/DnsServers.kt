/*
 * Collects, as strings, the DNS server addresses of the networks that share the active network's
 * type.
 */
package app.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.util.LinkedList

/**
 * 获取当前活动网络类型的DNS服务器地址
 */
object DnsServers {

    fun getDnsServers(context: Context): Array<String> {
        val dnsServers = LinkedList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeInfo = cm.activeNetworkInfo
            val networks = cm.allNetworks
            for (n in networks) {
                val ni = cm.getNetworkInfo(n)
                // Matches by type rather than by the active network itself, so every connected
                // network of that type adds its servers, duplicates included; with no active
                // network, or below Lollipop, the array is empty.
                if (activeInfo != null && ni != null && ni.type == activeInfo.type) {
                    val lp = cm.getLinkProperties(n)
                    if (lp != null) {
                        val dns = lp.dnsServers
                        for (address in dns) {
                            dnsServers.add(address.hostAddress)
                        }
                    }
                }
            }
        }
        return dnsServers.toTypedArray()
    }

}
