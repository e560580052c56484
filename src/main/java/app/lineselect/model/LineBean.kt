/*
 * Serializable line group holding a name, IP strings, and nodes that pair a string with a list of
 * strings.
 */
package app.lineselect.model

import java.io.Serializable

/**
 * 线路集合
 */
class LineBean : Serializable {

    var name: String = ""

    var ips: MutableList<String> = arrayListOf()

    var nodes: MutableList<Pair<String, List<String>>> = mutableListOf()

}
