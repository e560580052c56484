/*
 * Reports the device brand and model as strings of printable ASCII without spaces, with fixed
 * fallbacks when reading them fails.
 */
package app.core.util

import android.os.Build
import java.net.URLEncoder

class DeviceInfo {

    /**
     * @note [Build.BRAND] 设备品牌
     */
    val brand: String
        get() = try {
            Build.BRAND.sanitize()
        } catch (e: Exception) {
            "UnknownBrand"
        }

    /**
     * @note [Build.MODEL] 设备型号
     */
    val model: String
        get() = try {
            Build.MODEL.sanitize()
        } catch (e: Exception) {
            "UnknownModel"
        }

    /**
     * 转码
     */
    fun String?.sanitize(): String {
        // Newlines are dropped; any other character outside 33..126, space included, URL-encodes
        // the whole receiver, e.g. "Pixel 7" becomes "Pixel+7".
        if (this == null) return "null"
        var s = this.replace("\n", "")
        for (c in s) {
            if (c.code in 33..126) continue
            else {
                s = URLEncoder.encode(this, "UTF-8")
                break
            }
        }
        return s
    }
}
