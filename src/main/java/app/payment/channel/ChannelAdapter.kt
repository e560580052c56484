/*
 * A RecyclerView adapter that lists payment channels from a list of CardItem. Rows of type
 * "stripe" are saved cards that can be swiped open for deletion; every other channel is a fixed
 * row. Each bind reads the user's last card pick from the "Lets_events" preferences and chooses
 * checkbox drawables by tier. It also wires PayChannelClickListener instances to the row and
 * checkbox. Delete and error-dialog actions go through selectListener to
 * ChannelSelectFragment.submitPayment. The adapter keeps the one swiped-open row so callers can
 * close it, and shows nothing until setChannels supplies a list.
 */
package app.payment.channel

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.pay.card.model.CardItem

import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.purchase.paychannel.SlidingButtonView
import world.prima.vpn.android.pro.R

/**
 * The activity supplies system services, resources, preferences, the layout inflater and the
 * dialog context. platinum picks the platinum drawable set over the bronze one for every checkbox.
 */
class ChannelAdapter(var activity: Activity, var platinum: Boolean) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>(), SlidingButtonView.SlidingListener {

  /**
   * Stays -1 until a bind meets a selected row. After that it holds the position of the most
   * recently bound selected row, because unselected rows never reset it.
   */
  @JvmField var selectedPosition = -1
  /**
   * Stays null until setChannels gets a non-null list. The adapter keeps that same list reference
   * rather than a copy of its contents.
   */
  @JvmField var channels: MutableList<CardItem>? = null
  /**
   * Set when the adapter is attached to its RecyclerView.
   */
  @JvmField var recyclerView: RecyclerView? = null
  /**
   * The row whose swipe menu is currently open. onSlidingViewOpened sets it and
   * closeOpenedSlidingView clears it.
   */
  @JvmField var openedSlidingView: SlidingButtonView? = null
  /**
   * When null, the delete action and the error dialog's delete button do nothing. Otherwise it is
   * cast to ChannelSelectFragment.
   */
  @JvmField var selectListener: ChannelSelectListener? = null

  /**
   * Called by a SlidingButtonView after each row registers the adapter in onBindViewHolder. The
   * cast throws if view is null or of another type.
   */
  override fun onSlidingViewOpened(view: View?) {
    openedSlidingView = view as SlidingButtonView
  }

  /**
   * Lets a caller check for an open swipe menu, for example before it handles a touch elsewhere.
   */
  fun hasOpenedSlidingView(): Boolean {
    if (openedSlidingView != null) {
      return true
    }

    return false
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    this.recyclerView = recyclerView
  }

  /**
   * Clears the field after closing, so a second call does nothing until another row opens.
   */
  fun closeOpenedSlidingView() {
    openedSlidingView?.let {
      it.close()
      openedSlidingView = null
    }
  }

  /**
   * Declares no methods, so the handlers cast it to ChannelSelectFragment to reach submitPayment.
   */
  interface ChannelSelectListener

  /**
   * Returns 0 until setChannels has stored a list.
   */
  override fun getItemCount(): Int {
    return channels?.size ?: 0
  }

  /**
   * The cast always holds because onCreateViewHolder only creates ChannelViewHolder. With a null
   * or empty list, the method returns and leaves the view as it is.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as ChannelViewHolder).let {
      channels?.let { list ->
        if (list.size == 0) {
          return@onBindViewHolder
        } else {

          // Registers the adapter so that opening this row's swipe menu is reported through
          // onSlidingViewOpened.
          it.slidingButton.setSlidingButtonListener(this)
          // Makes the row root exactly as wide as the display in pixels, whatever width the layout
          // gave it.
          val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
          val display = windowManager.defaultDisplay
          it.itemRoot.layoutParams.width = display.width
          // last card the user picked, used to restore the checked state
          val savedBrand = activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getString("user_select_pay_band", "")
          // Both values are read from preferences on every bind, so a new pick made elsewhere
          // shows on the next refresh.
          val saveLast4 = activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getString("user_select_band_last4", "")
          // Inside apply, channel, brand, last4, selected, status and name resolve on the CardItem
          // at this position.
          list[position].apply {
            // Every bind starts unchecked, with the tier's unchecked drawable. The checked state and
            // drawable replace them below only for a selected row.
            it.optionCheckBox.isChecked = false
            if (platinum) {
              it.optionCheckBox.setButtonDrawable(
                ContextCompat.getDrawable(
                  activity, R.drawable.platinum_channel_unchecked
                )
              )
            } else {
              it.optionCheckBox.setButtonDrawable(
                ContextCompat.getDrawable(
                  activity, R.drawable.bronze_channel_unchecked
                )
              )
            }
            // Rows of type "stripe" are saved cards. They show the brand plus the last four
            // digits, get a brand icon and a delete action, and swiping on; other types have it
            // turned off below.
            if (channel.equals("stripe", true)) {
              it.slidingButton.setCanTouch(true)
              // The pay_card_last4 string is a format pattern that takes last4. The brand is
              // placed before it with a space, so a Visa card reads as "Visa" followed by that
              // formatted text.
              val cardNumber = String.format(
                activity.getString(R.string.pay_card_last4), last4
              )
              it.nameText.text = "$brand $cardNumber"
              it.nameText.setTextColor(
                ContextCompat.getColor(
                  activity,
                  R.color.home_line_color
                )
              )
              // For a saved card, selectedPosition follows selected alone. The checkbox turns
              // checked only if the saved brand and last four digits also match, ignoring case.
              if (selected) {
                selectedPosition = position
                if (savedBrand.equals(this.brand, true) && saveLast4.equals(this.last4, true)) {
                  selectedPosition = position
                  it.optionCheckBox.isChecked = true
                  if (platinum) {
                    it.optionCheckBox.setButtonDrawable(
                      ContextCompat.getDrawable(
                        activity, R.drawable.platinum_channel_checked
                      )
                    )
                  } else {
                    it.optionCheckBox.setButtonDrawable(
                      ContextCompat.getDrawable(
                        activity, R.drawable.bronze_channel_checked
                      )
                    )
                  }
                }
              }
              // Brands are matched ignoring case, so "VISA" and "visa" get the same icon. Any
              // brand not listed here gets unknown_card.
              if (this.brand.equals("visa", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.visa_card))
              } else if (this.brand.equals("JCB", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.jcb_card))
              } else if (this.brand.equals("Discover", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.discover_card))
              } else if (this.brand.equals("Diners Club", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.diners_club))
              } else if (this.brand.equals("American Express", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.american_express))
              } else if (this.brand.equals("MasterCard", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.mastercard))
              } else if (this.brand.equals("UnionPay", true)) {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.unionpay))
              } else {
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.unknown_card))
              }

              // Compared with exact case here, while showErrorDialog ignores case. The
              // unavailable-card icon replaces the brand icon set just above. saveText is restyled
              // only if it is already visible, because its visibility is never set here.
              if (status == "error") {
                if (it.saveText.visibility == View.VISIBLE) {
                  it.saveText.setBackgroundResource(R.drawable.text_channel_save_unbg)
                  it.saveText.setTextColor(ContextCompat.getColor(activity, R.color.gray_color))
                }
                it.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.card_unvaliable))
              }

              // Delete passes whether this card is the selection as the third argument, as the
              // error dialog does. Each handler needs selectListener to be a ChannelSelectFragment,
              // or the cast throws.
              it.deleteText.setOnClickListener { view ->
                selectListener?.let { listener ->
                  (listener as ChannelSelectFragment).submitPayment(this, position, selected)
                }
              }

              // Codes 1 and 2 mark the root and the checkbox of a saved-card row. Each listener
              // also receives the adapter and this item.
              it.itemRoot.setOnClickListener(PayChannelClickListener(1, position, this@ChannelAdapter, this))

              it.optionCheckBox.setOnClickListener(PayChannelClickListener(2, position, this@ChannelAdapter, this))
            } else {
              // Other channels show their plain name. Swiping is turned off, so their delete view
              // cannot be reached.
              it.nameText.text = name
              it.nameText.setTextColor(
                ContextCompat.getColor(
                  activity,
                  R.color.home_line_color
                )
              )
              it.slidingButton.setCanTouch(false)
              // Channels are matched ignoring case. For a channel not listed, no icon is set in
              // this bind.
              if (channel.equals("webmoney", true)) {
                it.icon.setImageDrawable(
                  ContextCompat.getDrawable(
                    activity,
                    R.drawable.webmoney_icon
                  )
                )
              } else if (channel.equals("googleplay", true)) {
                it.icon.setImageDrawable(
                  ContextCompat.getDrawable(
                    activity,
                    R.drawable.google_pay_icon
                  )
                )
              } else if (channel.equals("alipay", true)) {
                // Checked on every bind. When Alipay is missing, the row gets a greyed icon and
                // icon_bg_click text colour but stays clickable.
                if (isAlipayInstalled()) {
                  it.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                      activity,
                      R.drawable.alipay_icon
                    )
                  )
                } else {
                  it.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                      activity,
                      R.drawable.unuse_alipay
                    )
                  )
                  it.nameText.setTextColor(
                    ContextCompat.getColor(
                      activity,
                      R.color.icon_bg_click
                    )
                  )
                }
              } else if (channel.equals("wechat", true)) {
                it.icon.setImageDrawable(
                  ContextCompat.getDrawable(
                    activity,
                    R.drawable.wechat_icon
                  )
                )
              } else if (channel.equals("unionpay", true)) {
                it.icon.setImageDrawable(
                  ContextCompat.getDrawable(
                    activity,
                    R.drawable.unionpay_icon
                  )
                )
              }
              // Unlike saved cards, these rows are checked from selected alone, without comparing
              // the saved preference values.
              if (selected) {
                it.optionCheckBox.isChecked = true
                selectedPosition = position
                if (platinum) {
                  it.optionCheckBox.setButtonDrawable(
                    ContextCompat.getDrawable(
                      activity, R.drawable.platinum_channel_checked
                    )
                  )
                } else {
                  it.optionCheckBox.setButtonDrawable(
                    ContextCompat.getDrawable(
                      activity, R.drawable.bronze_channel_checked
                    )
                  )
                }
              }

              // Codes 3 and 4 mark the root and the checkbox of a non-card row.
              it.itemRoot.setOnClickListener(PayChannelClickListener(3, position, this@ChannelAdapter, this))

              it.optionCheckBox.setOnClickListener(PayChannelClickListener(4, position, this@ChannelAdapter, this))
            }
          }
        }
      }
    }
  }

  /**
   * Acts only for a non-null card whose status equals "error", ignoring case. delete is passed
   * unchanged to submitPayment when the left button is pressed.
   */
  fun showErrorDialog(card: CardItem?, position: Int, delete: Boolean) {
    card?.let { targetCard ->
      if (targetCard.status.equals("error", true)) {
        Dialog(activity).apply {
          window?.apply {
            // The no-title feature has to be requested before setContentView, or Android throws
            // when the content is set.
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawableResource(
              android.R.color.transparent
            )
          }
          setContentView(R.layout.custom_message_dialog)
          // Not cancelable, so back presses and outside taps are ignored and only the two buttons
          // close the dialog.
          setCancelable(false)

          val title = findViewById<TextView>(R.id.title)
          val content = findViewById<TextView>(R.id.content)
          val left = findViewById<TextView>(R.id.left_btn)
          val right = findViewById<TextView>(R.id.right_btn)
          title.setText(activity.getString(R.string.dailog_title_card_unvaliable))
          content.setText(activity.getString(R.string.dialog_desc_card_out_data))
          left.setText(activity.getString(R.string.dialog_btn_delete_card))
          right.setText(activity.getString(R.string.dialog_btn_close))
          // Calls submitPayment first, then dismisses. The dialog still closes when selectListener
          // is null.
          left.setOnClickListener {
            selectListener?.let { listener ->
              (listener as ChannelSelectFragment).submitPayment(targetCard, position, delete)
            }
            this.dismiss()
          }
          right.setOnClickListener(DismissClickListener(this))
          show()
        }
      }
    }
  }

  /**
   * Shows a dialog with one button that only dismisses it. Being not cancelable, that button is
   * the only way to close it.
   */
  fun showAlipayNotInstalledDialog() {
    AlertDialog.Builder(activity).apply {
      setTitle(activity.getString(R.string.alipay_app_not_installed))
      setMessage(activity.getString(R.string.cannot_use_alipay_pay))
      setCancelable(false)
      setPositiveButton(activity.getString(R.string.dialog_btn_got), AlertDismissListener())
      create()
      show()
    }
  }

  /**
   * Dismisses whichever dialog the pressed button belongs to.
   */
  class AlertDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
      dialog?.dismiss()
    }
  }

  /**
   * Keeps the dialog so a plain View click can close it.
   */
  class DismissClickListener(val dialog: Dialog): View.OnClickListener {
    override fun onClick(view: View?) {
      dialog.dismiss()
    }
  }

  /**
   * Each view is looked up once per holder. If any id is missing from channel_item_show_layout,
   * assigning the null result to these non-null properties throws at creation.
   */
  class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val slidingButton: SlidingButtonView = itemView.findViewById(R.id.channel_item)
    val itemRoot: FrameLayout = itemView.findViewById(R.id.channel_item_root)
    val icon: ImageView = itemView.findViewById(R.id.channel_icon)
    val nameText: TextView = itemView.findViewById(R.id.channel_name)
    val saveText: TextView = itemView.findViewById(R.id.channel_save)
    val optionCheckBox: CheckBox = itemView.findViewById(R.id.channel_option)
    val deleteText: TextView = itemView.findViewById(R.id.delete_card)
  }

  /**
   * attachToRoot is false because the RecyclerView adds the row to its parent itself.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return ChannelViewHolder(
      LayoutInflater.from(activity).inflate(R.layout.channel_item_show_layout, parent, false)
    )
  }

  /**
   * A null argument is ignored and the old list is kept. The adapter is not notified here, so the
   * caller must refresh it.
   */
  fun setChannels(channels: MutableList<CardItem>?) {
    channels?.let {
      this.channels = channels
    }
  }

  /**
   * Returns true when some installed activity can handle the alipays scheme URI. A null
   * LetsApplication.instance throws inside the try, and every exception is swallowed, so those
   * cases return false.
   */
  fun isAlipayInstalled(): Boolean {
    val uri = Uri.parse("alipays://platformapi/startApp")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    var result = false
    try {
      LetsApplication.instance?.let {
        result = intent.resolveActivity(it.packageManager) != null
      } ?: kotlin.run {
        throw NullPointerException()
      }
    } catch (e: Exception) {
    }
    return result
  }

}
