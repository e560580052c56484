/*
 * Feeds a RecyclerView with plan cards built from one Order, putting platinumPlans at even adapter
 * positions and standardPlans at odd ones. onBindViewHolder maps each position to a list and an
 * index. It fills in the duration label and a price text with sized spans, then a save badge whose
 * percentage compares the plan with the first plan of the same list. Finally it replaces the
 * card's click listener with one that carries the plan and its position. The two baselines,
 * firstPrice and secondPrice, are shared fields refreshed on every bind, and listener is left for
 * the owner to set directly or through setListener.
 */
package app.purchase

import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.purchase.model.Order
import app.purchase.model.Order.OrderItem
import java.math.RoundingMode
import java.text.NumberFormat
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.purchase.LeanTextView
import world.prima.vpn.android.pro.R

/**
 * Interleaves two lists: even positions show entries from platinumPlans, odd positions entries
 * from standardPlans.
 */
class PlanAdapter constructor(
    private val purchaseData: Order?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField var listener: PlanSelectListener? = null
    /**
     * Baselines for the save percentages: firstPrice is the first platinum plan's amount (position 0),
     * secondPrice the first standard plan's (position 1).
     */
    var firstPrice: Double = 0.0
    var secondPrice: Double = 0.0
    /**
     * Each bind of a given parity sets its cursor from the position (position / 2) and takes that
     * element, so rebinding shows the same plan; past the end of a list orderItem stays null.
     */
    private var oddIndex = 0
    private var evenIndex = 0


    override fun getItemCount(): Int {
        // Zero when the order or either list is null, as binding needs both lists; otherwise the
        // sum of both.
        return if (purchaseData == null || purchaseData.platinumPlans == null || purchaseData.standardPlans == null) {
            0
        } else {
            purchaseData.platinumPlans!!.size + purchaseData.standardPlans!!.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds as long as onCreateViewHolder is the only source of holders, since it
        // returns a PlanViewHolder every time.
        val planViewHolder = holder as PlanViewHolder

        // When the order or either list is null or empty the bind returns before touching the
        // holder, so a recycled holder keeps its previous contents and its previous click
        // listener.
        purchaseData ?: return
        purchaseData.standardPlans ?: return
        if (purchaseData.standardPlans!!.size < 1) {
            return
        }
        if (purchaseData.platinumPlans == null) {
            return
        }
        if (purchaseData.platinumPlans!!.size < 1) {
            return
        }

        // Stays null when the index runs past the matching list, which happens when the two lists
        // differ in length; then none of the card's views are rebound.
        var orderItem: OrderItem? = null

        // Even positions show the platinum plans, odd positions the standard ones
        if (position % 2 == 0) {
            // Position 4 gives index 2, the third platinum plan; the increment below does not
            // carry over to the next bind, because each bind recomputes the index from its
            // position.
            evenIndex = position / 2
            if (evenIndex < purchaseData.platinumPlans!!.size) {
                orderItem = purchaseData.platinumPlans!![evenIndex]
                evenIndex += 1
            }
            if (orderItem != null) {
                // Later platinum cards compare against this, whichever position is bound first.
                firstPrice = purchaseData.platinumPlans!![0].amount
                val context = LetsApplication.instance!!

                planViewHolder.itemFrameLayout.background = ContextCompat.getDrawable(context, R.drawable.platinum_service_item_option)
                var days = orderItem.days
                // getDurationLabel is evaluated twice; a null label falls back to the raw day
                // count, so 45 days shows the season string while 120 days shows "120".
                planViewHolder.itemServiceType.text = if (getDurationLabel(days) == null) days.toString() else getDurationLabel(days)!!

                var price = orderItem.amount

                // currency is shown as a prefix before the amount and must be non-null. With prefix
                // "ab" and amount 4.5, priceStr is "ab4.5"; chars 0–2 get 14sp, 2–5 get 18sp, and
                // the "/day" suffix 14sp.
                val origin = purchaseData.currency
                val priceStr = origin + price
                val priceInfo = "$priceStr/${context.getString(R.string.price_unit_day)}"

                val priceStyle = SpannableString(priceInfo)
                priceStyle.setSpan(AbsoluteSizeSpan(14, true), 0, origin!!.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                priceStyle.setSpan(AbsoluteSizeSpan(18, true), origin.length, priceStr.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                priceStyle.setSpan(AbsoluteSizeSpan(14, true), priceStr.length, priceInfo.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                planViewHolder.priceText.text = priceStyle
                planViewHolder.priceText.setTextColor(ContextCompat.getColor(context, R.color.platinum))

                // The first platinum card is the baseline, so its save badge is hidden; INVISIBLE
                // keeps its layout space.
                if (position == 0) {
                    planViewHolder.itemSaveLayout.visibility = View.INVISIBLE
                } else {

                    planViewHolder.itemSaveLayout.visibility = View.VISIBLE
                    planViewHolder.itemSaveLayout.background = ContextCompat.getDrawable(context, R.drawable.ic_platinum_save_bg)
                    // Negative when this plan is cheaper than the first: firstPrice 6 and amount
                    // 4.5 give -1.5 / 6 = -0.25, which is formatted as "-25%" with no decimals and
                    // half-up rounding.
                    val save = orderItem.amount - firstPrice
                    val saveFormat = NumberFormat.getPercentInstance()
                    saveFormat.maximumFractionDigits = 0
                    saveFormat.roundingMode = RoundingMode.HALF_UP
                    var saveNum = saveFormat.format(save / firstPrice)
                    val saveText = planViewHolder.discountText
                    saveText?.setDegrees(315)
                    saveText?.setTextColor(ContextCompat.getColor(context, R.color.platinum))
                    saveText?.text = saveNum
                }
            }
        } else {
            // With 3 platinum plans and 1 standard plan the count is 4, so position 3 gives index
            // 1. That is past the single standard plan, so the card is left as it was, and the
            // third platinum plan (position 4) never gets a position.
            oddIndex = position / 2
            if (oddIndex < purchaseData.standardPlans!!.size) {
                orderItem = purchaseData.standardPlans!![oddIndex]
                oddIndex += 1
            }
            if (orderItem != null) {
                secondPrice = purchaseData.standardPlans!![0].amount
                val context = LetsApplication.instance!!
                var days = orderItem.days
                planViewHolder.itemServiceType.text = if (getDurationLabel(days) == null) days.toString() else getDurationLabel(days)!!
                var price = orderItem.amount
                var origin = purchaseData.currency
                val priceStr = origin + price
                val priceInfo = "$priceStr/${context.getString(R.string.price_unit_day)}"
                val priceStyle = SpannableString(priceInfo)
                priceStyle.setSpan(AbsoluteSizeSpan(14, true), 0, origin!!.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                priceStyle.setSpan(AbsoluteSizeSpan(18, true), origin.length, priceStr.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                priceStyle.setSpan(AbsoluteSizeSpan(14, true), priceStr.length, priceInfo.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                planViewHolder.priceText.text = priceStyle
                // When AppConfig.status equals 3, every standard card gets the unselect_item
                // background, icon_bg_click text colour and a hidden save badge;
                // PurchaseBFragment.selectPlan then answers taps on odd positions with a detail
                // dialog instead of a payment.
                if ( AppConfig.status == 3) {

                    planViewHolder.itemFrameLayout.background = ContextCompat.getDrawable(context, R.drawable.unselect_item)
                    planViewHolder.itemServiceType.setTextColor(ContextCompat.getColor(context, R.color.icon_bg_click))
                    planViewHolder.priceText.setTextColor(ContextCompat.getColor(context, R.color.icon_bg_click))
                    planViewHolder.itemSaveLayout.visibility = View.INVISIBLE
                } else {

                    planViewHolder.itemFrameLayout.background = ContextCompat.getDrawable(context, R.drawable.bronze_service_item_option)
                    planViewHolder.itemServiceType.setTextColor(ContextCompat.getColor(context, R.color.home_line_color))
                    planViewHolder.priceText.setTextColor(ContextCompat.getColor(context, R.color.bronze_text_color))

                    // Position 1 holds the first standard plan, which is the baseline for the
                    // others, so it shows no percentage.
                    if (position == 1) {
                        planViewHolder.itemSaveLayout.visibility = View.INVISIBLE
                    } else {
                        planViewHolder.itemSaveLayout?.visibility = View.VISIBLE
                        planViewHolder.itemSaveLayout?.background = ContextCompat.getDrawable(context, R.drawable.ic_standard_save_bg)
                        // Same computation as for platinum plans, against the position-1 price:
                        // secondPrice 5 and amount 4 give -20%.
                        var save = orderItem.amount - secondPrice
                        var saveFormat = NumberFormat.getPercentInstance()
                        saveFormat.maximumFractionDigits = 0
                        saveFormat.roundingMode = RoundingMode.HALF_UP
                        var saveNum = saveFormat.format(save / secondPrice)
                        var saveText = planViewHolder.discountText
                        saveText?.setDegrees(315)
                        saveText?.setTextColor(ContextCompat.getColor(context, R.color.bronze_text_color))
                        saveText?.text = saveNum
                    }
                }
            }
        }


        // Attached even when orderItem is null past the end of a list.
        planViewHolder.cardView.setOnClickListener(
            PurchaseClickListener(this, orderItem, position)
        )
    }


    /**
     * Inflates with the application context rather than the parent's context, so item views take
     * the application theme; attachToRoot is false because the RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = LetsApplication.instance!!
        val view = LayoutInflater.from(context).inflate(
            R.layout.purchase_plan_bitem_layout, group, false
        )
        return PlanViewHolder(view)
    }

    /**
     * Looks each child view up once per holder. discountText is nullable, so the layout may lack
     * lean_test_show; the other fields are declared non-null, so a missing id among them throws
     * while the holder is being built.
     */
    class PlanViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val cardView: CardView = itemView.findViewById(R.id.cv_service_item)
        val itemFrameLayout: FrameLayout = itemView.findViewById(R.id.fl_item_view)
        val itemServiceType: TextView = itemView.findViewById(R.id.tv_service_type)
        val priceText: TextView = itemView.findViewById(R.id.tv_service_price)
        val itemSaveLayout: LinearLayout = itemView.findViewById(R.id.ll_save)
        val discountText: LeanTextView?=itemView.findViewById(R.id.lean_test_show)

    }

    /**
     * Has the same effect as assigning the public listener field.
     */
    fun setListener(listener: PlanSelectListener) {
        this.listener = listener
    }

    /**
     * Maps a plan length in days to a label: 7 is a week, 8..31 a month, 33..99 a season and
     * anything above 300 a year. The values 32, 100..300 and anything below 7 return null, and
     * callers then show the number itself.
     */
    fun getDurationLabel(duration: Int): String? {
        return when (duration) {
            7 -> LetsApplication.instance!!.getString(R.string.pay_tv_week)
            in 8..31 -> LetsApplication.instance!!.getString(R.string.pay_tv_month)
            in 33..99 -> LetsApplication.instance!!.getString(R.string.pay_tv_season)
            else -> {
                if (duration > 300) {
                    LetsApplication.instance!!.getString(R.string.pay_tv_year)
                } else {
                    null
                }
            }
        }
    }

    /**
     * The parity of position tells the implementation which list the item came from: even
     * positions are platinum plans, odd positions standard plans.
     */
    interface PlanSelectListener {
        fun selectPlan(item: OrderItem, position: Int)
    }
}
