/*
 * Holds a numeric code, a content string and a list of string pairs used as buttons, all mutable
 * after construction.
 */
package app.account.model

import android.util.Pair

class DialogInfo {

    var code: Int
    var content: String
    var buttons: List<Pair<String, String>>

    constructor(code: Int, content: String, buttons: List<Pair<String, String>>) {
        this.code = code
        this.content = content
        this.buttons = buttons
    }

}
