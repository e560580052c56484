/*
 * Binds each recommendation record to a row of three texts: the giver's name with its end masked,
 * a styled amount of time granted, and a date. onCreateViewHolder inflates the row and the holder
 * caches its TextViews, and onBindViewHolder fills them, with formatItemText building the sized
 * and colored amount.
 */
package app.recommend

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.recommend.item.RecommendItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

class RecommendAdapter(val items: List<RecommendItem>?) :
    RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder>() {


    class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val givenTime = itemView.findViewById<TextView>(R.id.tv_given_days)
        val fromUser = itemView.findViewById<TextView>(R.id.tv_user_give)
        val sendTime = itemView.findViewById<TextView>(R.id.tv_time_happen)
    }

    /**
     * Joins obtain, count, unit and member, adding a space after count and after unit, and sets
     * each span on index ranges measured before the later appends.
     */
    fun formatItemText(obtain : String, count : String, unit : String, member : String) : SpannableStringBuilder {
        val sb = SpannableStringBuilder(obtain)
        sb.setSpan(RelativeSizeSpan(1f), 0, obtain.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        sb.append("$count ")
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#e96182")), obtain.length, sb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        sb.setSpan(RelativeSizeSpan(1.2f), obtain.length, sb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        sb.append("$unit ")

        sb.append(member)
        // The tail span starts after count but before count's trailing space: with obtain "Get "
        // and count "1.5", count's spans are set on 4..8 and the tail's from 7, so index 7 gets
        // both sizes and both colors.
        sb.setSpan(RelativeSizeSpan(0.85f), obtain.length + count.length, sb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#000000")), obtain.length + count.length, sb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        return sb
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecommendViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        val v: View = LayoutInflater.from(LetsApplication.instance).inflate(R.layout.recommend_item_layout, viewGroup, false)
        return RecommendViewHolder(v)
    }

    @SuppressLint("StringFormatInvalid")
    override fun onBindViewHolder(viewItem: RecommendViewHolder, position: Int) {
        // Returns early on a null list; position itself is not range-checked here.
        val list = items ?: return
        val userItem = list[position]
        viewItem.fromUser.text = String.format(
            LetsApplication.instance!!.getString(R.string.recommend_from_user),
            try {
                val userStr = userItem.user
                if (userStr.isNotEmpty()) {
                    // Masks the last two characters: "user01" becomes "userXX"; a one-character
                    // name is masked whole, "a" becomes "XX".
                    userStr.substring(0, (userStr.length - 2).coerceAtLeast(0)) + "XX"
                } else {
                    userStr
                }
            } catch (ex: Exception) {
                // Falls back to the unmasked name if masking throws.
                userItem.user
            }
        )
        viewItem.givenTime.text =
            if (userItem.hours >= 24) {
                // Values of 24 hours or more are shown as days with one decimal, so 36 hours gives
                // "1.5"; the decimal separator follows the default locale.
                formatItemText(
                    LetsApplication.instance!!.getString(R.string.recommend_obtain),
                    String.format("%.1f", userItem.hours.toDouble() / 24),
                    LetsApplication.instance!!.getString(R.string.time_unit_day),
                    LetsApplication.instance!!.getString(R.string.recommend_member)
                )
            } else {
                formatItemText(
                    LetsApplication.instance!!.getString(R.string.recommend_obtain),
                    userItem.hours.toString(),
                    LetsApplication.instance!!.getString(R.string.time_unit_hour),
                    LetsApplication.instance!!.getString(R.string.recommend_member)
                )
            }

        // timestamp holds seconds, hence the multiplication to milliseconds; the date is formatted
        // in the default time zone.
        viewItem.sendTime.text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(userItem.timestamp * 1000))
    }

    override fun getItemCount() = items?.size ?: 0

}
