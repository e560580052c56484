/*
 * Parses the semicolon-separated string from the Alipay SDK into resultStatus, result and memo,
 * and formats them back in the same tag={value} shape. Parsing runs in init. A field stays null
 * when the raw string is empty or has no part naming it.
 */
package app.purchase.alipay

import android.text.TextUtils

class AlipayResult(rawResult: String) {
    var resultStatus //9000:success, 6001:canceled
            : String? = null
    var result: String? = null
    var memo: String? = null
    /**
     * Takes the text after tag={ up to the part's last closing brace. For "memo={ok}" and tag memo
     * it returns "ok".
     */
    fun extractValue(s: String, tag: String): String {
        val start = s.indexOf(tag + "={") + (tag + "={").length
        val end = s.lastIndexOf("}")
        return s.substring(start, end)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("resultStatus={").append(resultStatus).append("};")
        sb.append("memo={").append(memo).append("};")
        sb.append("result={").append(result).append("}")
        return sb.toString()
    }

    init {
        if (!TextUtils.isEmpty(rawResult)) {
            // A later part naming the same tag overwrites the value from an earlier one.
            val resultParams = rawResult.split(";")
            for (resultParam in resultParams) {
                if (resultParam.contains("resultStatus")) {
                    resultStatus = extractValue(resultParam, "resultStatus")
                }
                if (resultParam.contains("result")) {
                    result = extractValue(resultParam, "result")
                }
                if (resultParam.contains("memo")) {
                    memo = extractValue(resultParam, "memo")
                }
            }
        }
    }
}
