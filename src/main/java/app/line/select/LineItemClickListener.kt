/*
 * Handles a tap on one row of the line list. A tap on the row already selected is ignored, and
 * while the hosting activity's state is 1 or 3 the tap is refused with a conflict toast. Otherwise
 * the tapped row becomes the only true entry in the adapter's selectedMap and its key is saved
 * under "user_select_line_area". When the activity's state is 2, it also shows a toast and asks
 * the SelectLinePresenter to connect to that key.
 */
package app.line.select

import android.content.Context
import android.view.View
import app.config.AppConfig
import app.config.CountryNames
import world.prima.vpn.android.pro.R

/**
 * LineListAdapter.onBindViewHolder creates one instance per bind, so position and pair describe
 * the row as it was at that bind.
 */
class LineItemClickListener internal constructor(private val adapter: LineListAdapter, private val position: Int,
                                                 private val pair: Pair<String, List<String>>) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (adapter.selectedMap[position] != null) {
            val currentSelect = adapter.selectedMap[position]!!
            if (currentSelect && (AppConfig.status == 2 || AppConfig.status == AppConfig.ZERO) && position == 0) {
                return
            }
        }
        if (adapter.selectedMap[position] != null) {
            val isSelected = adapter.selectedMap[position]!!
            if (isSelected) {
                return
            }
            val fragment = adapter.listener
            if (fragment != null) {
                // This check runs before any selection change, so a refused tap leaves both the
                // map and the list unchanged.
                if (fragment.mActivity!!.state == 1 || fragment.mActivity!!.state == 3) {
                    fragment.showToast(fragment.resources.getString(R.string.dialog_desc_conflict))
                    return
                }
                for ((key) in fragment.mAdapter.selectedMap) {
                    fragment.mAdapter.selectedMap[key] = false
                }
                fragment.mAdapter.selectedMap[position] = !isSelected
                fragment.mAdapter.notifyDataSetChanged()
                // Only rows other than position 0 overwrite the auto-connect country with an empty
                // string; tapping row 0 leaves the stored value as it was.
                if (position!=0){
                    fragment.mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("net_line_auto_connect_country", "").apply()
                }
                fragment.mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("user_select_line_area", pair.first).apply()
                if (fragment.mActivity!!.state == 2){
                    val tipText:String
                    // The key "00" gets the auto-offline text in the toast, while a key such as
                    // "jp" gets CountryNames.getCountryName("jp").
                    if ("00" == pair.first){
                        tipText = String.format(fragment.resources.getString(R.string.toast_loc_country_chg), fragment.resources.getString(R.string.main_node_auto_offline))
                    }else {
                        tipText = String.format(fragment.resources.getString(R.string.toast_loc_country_chg), CountryNames.getCountryName(pair.first))
                    }
                    fragment.showToast(tipText)
                    (fragment.mPresenter as SelectLinePresenter).connectLine(pair.first)
                }
            }
        }
    }
}
