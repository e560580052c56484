/*
 * Binds a list of (key, values) pairs to rows in a RecyclerView. Position 0 is always shown as the
 * auto line, and every other row gets a flag and a formatted country name. Selection lives in
 * selectedMap, keyed by position: getItemCount seeds it and LineItemClickListener rewrites it on
 * tap. Each bind attaches a fresh click listener and paints the check box and card background from
 * the map. Until some entry is true, each bind also preselects the row whose key matches the saved
 * "user_select_line_area" preference.
 */
package app.line.select

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.CountryNames
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

class LineListAdapter internal constructor(private val context: Activity, private val lines: List<Pair<String, List<String>>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The owning fragment sets this; LineItemClickListener reads it, and while it is null, taps on
     * unselected rows change nothing.
     */
    var listener: SelectLineFragment? = null
    /**
     * onBindViewHolder sets this once any map entry is true, and nothing here sets it back to
     * false, so the preference restore stops from then on.
     */
    var hasSelection = false
    /**
     * Empty until the RecyclerView first asks for the count, because getItemCount fills it lazily.
     */
    var selectedMap = HashMap<Int, Boolean>()


    override fun getItemCount(): Int {
        val size = lines.size

        // Only a call that finds the map empty seeds it; for example, 3 lines give {0=false,
        // 1=false, 2=false}, and later calls leave existing entries alone.
        if (selectedMap.isEmpty()) {
            for (i in 0 until size) {
                selectedMap[i] = false
            }
        }

        return size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val lineHolder = holder as LineViewHolder
        val pair = lines[position]

        if (position == 0) {
            lineHolder.descView.visibility = View.VISIBLE
            lineHolder.nameView.text = context.getText(R.string.loc_title_auto)
            lineHolder.flagView.setImageResource(R.drawable.auto_select_line)
        } else {
            lineHolder.descView.visibility = View.GONE
            // Keys not listed fall back to the un drawable; the "uk" key uses the gb drawable and
            // "in" uses india.
            val flagId: Int = when (pair.first) {
                "cn" -> R.drawable.cn
                "hk" -> R.drawable.hk
                "tw" -> R.drawable.tw
                "us" -> R.drawable.us
                "kr" -> R.drawable.kr
                "de" -> R.drawable.de
                "pk" -> R.drawable.pk
                "my" -> R.drawable.my
                "sg" -> R.drawable.sg
                "fr" -> R.drawable.fr
                "uk" -> R.drawable.gb
                "za" -> R.drawable.za
                "ir" -> R.drawable.ir
                "ae" -> R.drawable.ae
                "it" -> R.drawable.it
                "ru" -> R.drawable.ru
                "br" -> R.drawable.br
                "in" -> R.drawable.india
                "th" -> R.drawable.th
                "jp" -> R.drawable.jp
                "au" -> R.drawable.au
                "ca" -> R.drawable.ca
                else -> R.drawable.un
            }
            lineHolder.flagView.setImageResource(flagId)
            lineHolder.nameView.text = String.format(context.resources.getString(R.string.loc_title_country), CountryNames.getCountryName(pair.first))
        }

        lineHolder.cardView.setOnClickListener(LineItemClickListener(this, position, pair))

        // The check box takes its value from the map only when the row has an entry, and the card
        // background then follows the check box.
        if (selectedMap.isNotEmpty()) {
            if (selectedMap[position] != null) {
                lineHolder.checkBox.isChecked = selectedMap[position]!!
            }
            if (lineHolder.checkBox.isChecked) {
                lineHolder.cardView.background = ContextCompat.getDrawable(context, R.drawable.country_item_card_bg)
            } else {
                lineHolder.cardView.background = ContextCompat.getDrawable(context, R.drawable.country_item_un_selected)
            }

        } else {
            lineHolder.checkBox.isChecked = false
        }
        for ((key) in selectedMap) {
            if (selectedMap[key] == true) {
                hasSelection = true
            }
        }
        // with nothing selected yet, restore the line area the user picked last time
        if (!hasSelection){
            val sharedPreferences = LetsApplication.instance!!
                    .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)

            // With nothing saved, the default "00" is used, so the row whose key is "00" gets
            // preselected.
            val userSelectLineArea = sharedPreferences.getString("user_select_line_area", "00")
            if (userSelectLineArea !=null && userSelectLineArea == pair.first) {
                // Marking this row true makes the loop above set hasSelection on the next bind,
                // which ends further restores.
                selectedMap[position] = true
                lineHolder.checkBox.isChecked = true
                lineHolder.cardView.background = ContextCompat.getDrawable(context, R.drawable.country_item_card_bg)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.line_country_item, parent, false)
        return LineViewHolder(view)
    }

    /**
     * Looks up the row's views by id once per inflated line_country_item view, so rebinding reuses
     * them.
     */
    class LineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flagView: ImageView
        val nameView: TextView
        val descView: TextView
        val checkBox: CheckBox
        val cardView: CardView

        init {
            flagView = view.findViewById(R.id.national_flag)
            nameView = view.findViewById(R.id.country_line_name)
            descView = view.findViewById(R.id.loc_desc_auto)
            checkBox = view.findViewById(R.id.check_current_line)
            cardView = view.findViewById(R.id.country_item_cardView)
        }
    }
}
