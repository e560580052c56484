/*
 * Hosts the login and registration forms inside UserLoginActivity and switches between two panels
 * in one layout. It hands checked credentials to LoginPresenterImpl. initView caches the host
 * activity. initData wires the click listeners, four TextWatchers that recolor the login and
 * register buttons, and four FieldFocusListener instances that restyle each field when it gains or
 * loses focus. A click on a submit button clears focus, checks that both fields hold 6 to 20
 * characters, shows the loading dialog and calls login or register on the presenter; login may
 * first pass through a confirmation dialog. The presenter reports back through onLoginSuccess,
 * showTip, hideLoading and showErrorDialog, which rely on the cached activity field and mostly
 * return early when the fragment is no longer added.
 */
package app.account.login

import app.core.util.requireView
import android.graphics.drawable.ColorDrawable
import common.util.ViewUtils
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import app.config.AppConfig
import app.home.EventHolder
import app.home.EventKind
import app.nodeline.view.BaseFragment
import app.nodeline.view.RxBus
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import world.letsgo.booster.android.account.UserLoginActivity
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.devicemanager.DeviceManagerActivity
import world.prima.vpn.android.pro.R

/**
 * Acts as its own click listener for every button and link, sorting clicks by view id in onClick,
 * and as the LoginView that the presenter drives.
 */
class UserLoginFragment : BaseFragment(), LoginView, View.OnClickListener {
    /**
     * Presenter set through apply. It stays null until then, and each call site checks for null
     * before casting it to LoginPresenterImpl, so a click that arrives before apply does nothing.
     */
    var callback: LoginPresenter? = null

    /**
     * Later calls cast the presenter to LoginPresenterImpl, so in practice it must be that class.
     */
    override fun apply(startable: LoginPresenter) {
        this.callback = startable
    }

    /**
     * Host activity cached by initView. It is null when the host is not a UserLoginActivity. The
     * login confirmation path, hideLoading and showErrorDialog refill it from getActivity() when
     * they find it null.
     */
    private var activity: UserLoginActivity? = null
    override val layoutId: Int
        get() = R.layout.fragment_user_login

    override fun initView(view: View) {
        // The safe cast leaves activity null for any other host, and the window access just below
        // then throws on the !!.
        activity = getActivity() as? UserLoginActivity
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on. OR-ing it into the current flags
        // keeps any flags already set on the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = activity!!.window
            val layoutParams = window.attributes
            layoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    or layoutParams.flags)

        }
    }

    /**
     * Wires listeners and validation styling on every form view. Each view is looked up again
     * through requireView() rather than taken from the view parameter, so this must run while the
     * fragment's view exists.
     */
    override fun initData(view: View) {
        // All five click targets share this fragment as their listener, and onClick tells them
        // apart by id.
        requireView().findViewById<View>(R.id.im_login_back_icon).setOnClickListener(this)
        requireView().findViewById<View>(R.id.tv_register_account).setOnClickListener(
            this
        )
        requireView().findViewById<View>(R.id.tv_login_account).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btn_login).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btn_register).setOnClickListener(this)

        ViewUtils.decorateView(
            activity,
            requireView().findViewById<ImageButton>(R.id.im_login_back_icon)
        )

        // The whole agreement line is clickable, and onClick opens the agreement URL for it.
        requireView().findViewById<TextView>(R.id.tv_register_agreement)
            .setOnClickListener(this)

        // Assigned near the end of this method, once the HTML for the agreement text is parsed.
        var registeredFieldSpanned: Spanned? = null
        requireView().findViewById<AppCompatEditText>(R.id.tie_login_password)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Runs on every edit of the login password. The button turns dialog_leftbtn_color
                // only when this text and the login username are both 6 to 20 characters long;
                // otherwise it turns channel_not_use. For example, a 5-character password with a
                // 10-character name gives channel_not_use, while 6 and 10 give
                // dialog_leftbtn_color. Only the color changes here; onClick repeats the length
                // checks itself.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    val len = charSequence.toString().length
                    if ((6 <= len && 20 >= len) && (6 <= requireView().findViewById<EditText>(
                            R.id.tie_login_username
                        ).text.toString().length &&
                                20 >= requireView().findViewById<EditText>(R.id.tie_login_username)
                                .text.toString().length)
                    ) {
                        requireView().findViewById<View>(
                            R.id.btn_login
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.dialog_leftbtn_color
                            )
                        )
                    } else {
                        requireView().findViewById<View>(
                            R.id.btn_login
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.channel_not_use
                            )
                        )
                    }
                }

                override fun afterTextChanged(editable: Editable) {}
            })
        // Index 0 selects the login password branch of FieldFocusListener. The indexes passed in
        // initData must match the cases in its when block.
        requireView().findViewById<AppCompatEditText>(R.id.tie_login_password).onFocusChangeListener =
            FieldFocusListener(0, this)

        requireView().findViewById<AppCompatEditText>(R.id.tie_login_username)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Mirror of the password watcher. Here the edited text is the username and the
                // other field read is the login password, so the button color reflects both fields
                // whichever one changed.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    val len = charSequence.toString().length
                    if ((6 <= len && 20 >= len) && (6 <= requireView().findViewById<EditText>(
                            R.id.tie_login_password
                        ).text.toString().length &&
                                20 >= requireView().findViewById<EditText>(R.id.tie_login_password)
                                .text.toString().length)
                    ) {
                        requireView().findViewById<View>(
                            R.id.btn_login
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.dialog_leftbtn_color
                            )
                        )
                    } else {
                        requireView().findViewById<View>(
                            R.id.btn_login
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.channel_not_use
                            )
                        )
                    }
                }

                override fun afterTextChanged(editable: Editable) {}
            })
        // Index 1 selects the login username branch.
        requireView().findViewById<AppCompatEditText>(R.id.tie_login_username).onFocusChangeListener =
            FieldFocusListener(1, this)

        requireView().findViewById<AppCompatEditText>(R.id.tie_register_username)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Same rule for the registration form: both register fields must hold 6 to 20
                // characters for btn_register to take dialog_leftbtn_color.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    val len = charSequence.toString().length
                    if ((6 <= len && 20 >= len) && (6 <= requireView().findViewById<EditText>(
                            R.id.tie_register_password
                        ).text.toString().length &&
                                20 >= requireView().findViewById<EditText>(R.id.tie_register_password)
                                .text.toString().length)
                    ) {
                        requireView().findViewById<View>(
                            R.id.btn_register
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.dialog_leftbtn_color
                            )
                        )
                    } else {
                        requireView().findViewById<View>(
                            R.id.btn_register
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.channel_not_use
                            )
                        )
                    }
                }

                override fun afterTextChanged(editable: Editable) {}
            })
        // Index 2 selects the register username branch.
        requireView().findViewById<AppCompatEditText>(R.id.tie_register_username).onFocusChangeListener =
            FieldFocusListener(2, this)

        requireView().findViewById<AppCompatEditText>(R.id.tie_register_password)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Counterpart watcher on the register password, which reads the register username
                // as the second field.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    val len = charSequence.toString().length
                    if ((6 <= len && 20 >= len) && (6 <= requireView().findViewById<EditText>(
                            R.id.tie_register_username
                        ).text.toString().length &&
                                20 >= requireView().findViewById<EditText>(R.id.tie_register_username)
                                .text.toString().length)
                    ) {
                        requireView().findViewById<View>(
                            R.id.btn_register
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.dialog_leftbtn_color
                            )
                        )
                    } else {
                        requireView().findViewById<View>(
                            R.id.btn_register
                        ).setBackgroundColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.channel_not_use
                            )
                        )
                    }
                }

                override fun afterTextChanged(editable: Editable) {}
            })
        // Index 3 selects the register password branch.
        requireView().findViewById<AppCompatEditText>(R.id.tie_register_password).onFocusChangeListener =
            FieldFocusListener(3, this)

        // registration agreement text to color modification code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24, Html.fromHtml takes an explicit mode, and FROM_HTML_MODE_LEGACY keeps
            // the older parsing. The font tag colors only the protocol string that follows the
            // consent text and a space.
            registeredFieldSpanned = Html.fromHtml(
                activity!!.getString(R.string.registration_means_consent) + " " +
                        "<font color='#2686EA'>" +
                        activity!!.getString(R.string.registration_lets_protocol) +
                        "</font>",
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            // Before API 24 only the single-argument form exists, so the same markup is parsed
            // without a mode flag.
            registeredFieldSpanned = Html.fromHtml(
                activity!!.getString(R.string.registration_means_consent) + " " +
                        "<font color='#2686EA'>" +
                        activity!!.getString(R.string.registration_lets_protocol) +
                        "</font>"
            )
        }
        (requireView().findViewById<View>(R.id.tv_register_agreement) as TextView).setText(
            registeredFieldSpanned
        )
    }

    /**
     * Restyles one form field when its focus changes. index picks the field (0 login password, 1
     * login username, 2 register username, 3 register password), and fragment supplies the
     * activity and the view in which to find it.
     */
    private class FieldFocusListener(private val index: Int, fragment: UserLoginFragment) :
        View.OnFocusChangeListener {
        /**
         * Assigned in init from the constructor parameter. Holding the fragment lets the listener
         * reach its cached activity and requireView().
         */
        private val fragment: UserLoginFragment
        /**
         * On focus gain, each branch shows the focus icon, sets home_line_color text, adds the
         * requirement text to the hint and clears the error. On focus loss, it treats an empty
         * field or 6 to 20 characters as fine and anything else as an error, then switches icon,
         * hint style, hint text and text color to match.
         */
        override fun onFocusChange(view: View?, hasFocused: Boolean) {
            when (index) {
                0 -> if (hasFocused) {
                    // setCompoundDrawables draws a drawable at its current bounds, so the bounds
                    // are first set to the minimum size. Without that step the icon keeps empty
                    // bounds and does not appear.
                    val passwordFocusDrawable =
                        ContextCompat.getDrawable(fragment.activity!!, R.drawable.ic_password)
                    passwordFocusDrawable!!
                        .setBounds(
                            0,
                            0,
                            passwordFocusDrawable.minimumWidth,
                            passwordFocusDrawable.minimumHeight
                        )
                    val passwordfieldtip =
                        fragment.requireView().findViewById<AppCompatEditText>(R.id.tie_login_password)
                    passwordfieldtip.setCompoundDrawables(passwordFocusDrawable, null, null, null)

                    passwordfieldtip.setTextColor(
                        ContextCompat.getColor(
                            fragment.activity!!,
                            R.color.home_line_color
                        )
                    )
                    val textInputLayoutPass =
                        fragment.requireView().findViewById<TextInputLayout>(R.id.til_login_password)
                    // The focused hint joins the base hint with the requirement string. The normal
                    // hint style replaces any error style left by an earlier blur.
                    textInputLayoutPass.hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_password) + fragment.activity!!
                        .getString(R.string.registerd_or_login_ed_require))
                    textInputLayoutPass.setHintTextAppearance(R.style.normalStyle)
                    // Turning the error off undoes the blank error set on a failed blur.
                    textInputLayoutPass.isErrorEnabled = false
                } else {
                    val UnFocusPasswordFieldIcon: Drawable?
                    val textInputLayoutPass = fragment
                        .requireView()
                        .findViewById<TextInputLayout>(R.id.til_login_password)
                    val passwordfieldtip = fragment
                        .requireView()
                        .findViewById<AppCompatEditText>(R.id.tie_login_password)
                    // Empty counts as valid, so a field the user never typed in is not flagged.
                    // For example, a length of 0 or 12 takes this branch, while 3 or 21 takes the
                    // error branch.
                    if (0 == passwordfieldtip.length() || (6 <= passwordfieldtip.length()) && (20 >= passwordfieldtip.length())) {
                        //Focus is not in an error cycle
                        UnFocusPasswordFieldIcon =
                            ContextCompat.getDrawable(
                                fragment.activity!!,
                                R.drawable.ic_password_unfocus
                            )
                        textInputLayoutPass.hint = fragment.activity!!
                            .getString(R.string.registered_or_login_ed_hint_password)
                        textInputLayoutPass.isErrorEnabled = false
                    } else {
                        UnFocusPasswordFieldIcon = ContextCompat.getDrawable(
                            fragment.activity!!,
                            R.drawable.ic_password_style_error
                        )
                        textInputLayoutPass.setHintTextAppearance(R.style.tipErrorStyle)
                        textInputLayoutPass.hint = fragment.activity!!
                            .getString(R.string.input_text_style_error)
                        // A blank but non-empty error string puts TextInputLayout into its error
                        // state without a readable message; the hint set just above carries the
                        // text instead.
                        textInputLayoutPass.error = "  "
                        // Red text marks the error. It returns to home_line_color when the field
                        // next gains focus.
                        passwordfieldtip
                            .setTextColor(
                                ContextCompat.getColor(
                                    fragment.activity!!,
                                    R.color.line_wifi_red
                                )
                            )
                    }
                    // Both branches above assign a drawable. This shared bounds step sizes
                    // whichever icon was chosen before it is attached.
                    UnFocusPasswordFieldIcon!!.setBounds(
                        0,
                        0,
                        UnFocusPasswordFieldIcon.minimumWidth,
                        UnFocusPasswordFieldIcon.minimumHeight
                    )
                    passwordfieldtip.setCompoundDrawables(UnFocusPasswordFieldIcon, null, null, null)
                }
                // Same focus-gain styling as the password case, applied to the login username with
                // the person icon and the name hint.
                1 -> if (hasFocused) {
                    val etusernameTip = fragment.requireView().findViewById<EditText>(
                        R.id.tie_login_username
                    )
                    val LgPersonFocus =
                        ContextCompat.getDrawable(fragment.activity!!, R.drawable.ic_person_focus)
                    LgPersonFocus!!.setBounds(
                        0,
                        0,
                        LgPersonFocus.minimumWidth,
                        LgPersonFocus.minimumHeight
                    )
                    etusernameTip.setCompoundDrawables(LgPersonFocus, null, null, null)
                    etusernameTip.setTextColor(
                        ContextCompat.getColor(
                            fragment.activity!!,
                            R.color.home_line_color
                        )
                    )
                    val textInputLayoutUser =
                        fragment.requireView().findViewById<TextInputLayout>(R.id.til_login_name)
                    textInputLayoutUser.hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_name) + fragment.activity!!
                        .getString(R.string.registerd_or_login_ed_require))
                    textInputLayoutUser.setHintTextAppearance(R.style.normalStyle)
                    textInputLayoutUser.isErrorEnabled = false
                } else {
                    val itusernameTip = fragment
                        .requireView()
                        .findViewById<AppCompatEditText>(R.id.tie_login_username)
                    val textInputLayoutUser = fragment
                        .requireView()
                        .findViewById<TextInputLayout>(R.id.til_login_name)
                    // Holds the blur icon, picked by the same empty-or-6-to-20 rule as the login
                    // password, with the person icons and name hint in place of the password ones.
                    val UnfoucsUsernameDrawable: Drawable?
                    if (0 == itusernameTip.length() || (6 <= itusernameTip.length()) && (20 >= itusernameTip.length())) {
                        //Not in a wrong period
                        UnfoucsUsernameDrawable = ContextCompat.getDrawable(
                            fragment.activity!!,
                            R.drawable.ic_person_unfocus
                        )
                        textInputLayoutUser
                            .hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_name)
                                )
                        textInputLayoutUser.isErrorEnabled = false
                    } else {
                        UnfoucsUsernameDrawable = ContextCompat.getDrawable(
                            fragment.activity!!,
                            R.drawable.ic_person_style_error
                        )
                        // The error styling for the login username mirrors the password case:
                        // error hint style, error hint text, blank error and red text.
                        textInputLayoutUser.setHintTextAppearance(R.style.tipErrorStyle)
                        textInputLayoutUser
                            .hint = (fragment.activity!!.getString(R.string.input_text_style_error)
                                )
                        textInputLayoutUser.error = "  "
                        itusernameTip
                            .setTextColor(
                                ContextCompat.getColor(
                                    fragment.activity!!, R.color.line_wifi_red
                                )
                            )
                    }
                    UnfoucsUsernameDrawable!!.setBounds(
                        0, 0, UnfoucsUsernameDrawable.minimumWidth, UnfoucsUsernameDrawable.minimumHeight
                    )
                    itusernameTip.setCompoundDrawables(UnfoucsUsernameDrawable, null, null, null)
                }
                // Register username focus gain uses the same icons and hint strings as the login
                // username, but on the register form's til_register_name.
                2 -> if (hasFocused) {
                    val ietusernameTip = fragment.requireView()
                        .findViewById<AppCompatEditText>(R.id.tie_register_username)
                    val RegPersonFocus =
                        ContextCompat.getDrawable(fragment.activity!!, R.drawable.ic_person_focus)
                    RegPersonFocus!!.setBounds(
                        0, 0, RegPersonFocus.minimumWidth, RegPersonFocus.minimumHeight
                    )
                    ietusernameTip.setCompoundDrawables(RegPersonFocus, null, null, null)
                    ietusernameTip.setTextColor(
                        ContextCompat.getColor(
                            fragment.activity!!, R.color.home_line_color
                        )
                    )
                    val textInputLayoutUser = fragment
                        .requireView()
                        .findViewById<TextInputLayout>(R.id.til_register_name)
                    textInputLayoutUser
                        .hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_name) + fragment.activity!!
                            .getString(R.string.registerd_or_login_ed_require))
                    textInputLayoutUser.setHintTextAppearance(R.style.normalStyle)
                    textInputLayoutUser.isErrorEnabled = false
                } else {
                    val itusernameTip = fragment
                        .requireView()
                        .findViewById<AppCompatEditText>(R.id.tie_register_username)
                    val textInputLayoutUser = fragment
                        .requireView()
                        .findViewById<TextInputLayout>(R.id.til_register_name)
                    // Blur check for the register username, with the same rule and outcomes as
                    // case 1.
                    val UnfoucsUsernameDrawable: Drawable?
                    if (0 == itusernameTip.length() || (6 <= itusernameTip.length()) && (20 >= itusernameTip.length())) {
                        //Not in a wrong period
                        UnfoucsUsernameDrawable =
                            ContextCompat.getDrawable(
                                fragment.activity!!,
                                R.drawable.ic_person_unfocus
                            )
                        textInputLayoutUser
                            .hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_name)
                                )
                        textInputLayoutUser.isErrorEnabled = false
                    } else {
                        UnfoucsUsernameDrawable = ContextCompat.getDrawable(
                            fragment.activity!!, R.drawable.ic_person_style_error
                        )
                        textInputLayoutUser.setHintTextAppearance(R.style.tipErrorStyle)
                        textInputLayoutUser
                            .hint = (fragment.activity!!.getString(R.string.input_text_style_error)
                                )
                        textInputLayoutUser.error = "  "
                        itusernameTip.setTextColor(
                            ContextCompat.getColor(
                                fragment.activity!!,
                                R.color.line_wifi_red
                            )
                        )
                    }
                    UnfoucsUsernameDrawable!!.setBounds(
                        0, 0, UnfoucsUsernameDrawable.minimumWidth, UnfoucsUsernameDrawable.minimumHeight
                    )
                    itusernameTip.setCompoundDrawables(UnfoucsUsernameDrawable, null, null, null)
                }
                // Register password focus gain, matching case 0 on the register form's views.
                3 -> if (hasFocused) {
                    val registerPasswordEditTextFocus = fragment.requireView()
                        .findViewById<AppCompatEditText>(R.id.tie_register_password)
                    val RegPasswordLineFocus =
                        ContextCompat.getDrawable(fragment.activity!!, R.drawable.ic_password)
                    RegPasswordLineFocus!!.setBounds(
                        0, 0, RegPasswordLineFocus.minimumWidth, RegPasswordLineFocus.minimumHeight
                    )
                    registerPasswordEditTextFocus.setCompoundDrawables(
                        RegPasswordLineFocus, null, null, null
                    )
                    registerPasswordEditTextFocus.setTextColor(
                        ContextCompat.getColor(
                            fragment.activity!!, R.color.home_line_color
                        )
                    )
                    val textInputLayoutPass = fragment
                        .requireView()
                        .findViewById<TextInputLayout>(R.id.til_register_password)
                    textInputLayoutPass
                        .hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_password) + fragment.activity!!
                            .getString(R.string.registerd_or_login_ed_require))
                    textInputLayoutPass.setHintTextAppearance(R.style.normalStyle)
                    textInputLayoutPass.isErrorEnabled = false
                } else {
                    val registerPasswordEditTextUnFocus = fragment.requireView()
                        .findViewById<AppCompatEditText>(R.id.tie_register_password)
                    val textInputLayoutPass = fragment
                        .requireView()
                        .findViewById<TextInputLayout>(R.id.til_register_password)
                    // Holds the blur icon, picked by the same empty-or-6-to-20 rule as case 0.
                    val RegPasswordLineFocus: Drawable?
                    if (0 == registerPasswordEditTextUnFocus.length() || (6 <= registerPasswordEditTextUnFocus.length()) && (20 >= registerPasswordEditTextUnFocus.length())) {
                        RegPasswordLineFocus = ContextCompat.getDrawable(
                            fragment.activity!!, R.drawable.ic_password_unfocus
                        )
                        textInputLayoutPass
                            .hint = (fragment.activity!!.getString(R.string.registered_or_login_ed_hint_password)
                                )
                        textInputLayoutPass.isErrorEnabled = false
                    } else {
                        RegPasswordLineFocus = ContextCompat.getDrawable(
                            fragment.activity!!, R.drawable.ic_password_style_error
                        )
                        textInputLayoutPass.setHintTextAppearance(R.style.tipErrorStyle)
                        textInputLayoutPass
                            .hint = (fragment.activity!!.getString(R.string.input_text_style_error)
                                )
                        textInputLayoutPass.error = "  "
                        registerPasswordEditTextUnFocus.setTextColor(
                            ContextCompat.getColor(
                                fragment.activity!!,
                                R.color.line_wifi_red
                            )
                        )
                    }
                    RegPasswordLineFocus!!.setBounds(
                        0, 0, RegPasswordLineFocus.minimumWidth, RegPasswordLineFocus.minimumHeight
                    )
                    registerPasswordEditTextUnFocus.setCompoundDrawables(
                        RegPasswordLineFocus, null, null, null
                    )
                }
                else -> throw NullPointerException()
            }
        }

        /**
         * Copies the constructor parameter into the private field, which is declared without an
         * initializer.
         */
        init {
            this.fragment = fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun releaseResources() {
    }

    /**
     * Called after a successful login with the account name. It asks the presenter to bind devices
     * for that account and stores the name under user_login_account_name in the Lets_events
     * preferences. It then posts the name on the RxBus as an ACCOUNTNAME event, opens
     * DeviceManagerActivity and finishes the login activity.
     */
    fun onLoginSuccess(accountName: String) {
        if (callback != null) {
            (callback as LoginPresenterImpl).bindDevices(accountName)
        }
        // apply writes the preference asynchronously, and the safe calls skip the write when
        // activity is null.
        activity?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.edit()
            ?.putString( "user_login_account_name", accountName)?.apply()
        RxBus.default.post(
            EventHolder(
                Pair(
                    EventKind.ACCOUNTNAME,
                    accountName
                )
            )
        )
        // The name also travels as the AccountName extra. Because finish follows startActivity,
        // the login screen leaves the back stack, so Back from the device manager does not return
        // here.
        val intent = Intent(activity, DeviceManagerActivity::class.java)
        intent.putExtra("AccountName", accountName)
        activity!!.startActivity(intent)
        activity!!.finish()
    }

    /**
     * Shows a message as a snackbar on the frag_login_root layout. It does nothing when the
     * fragment is detached or the root view cannot be found, so the presenter may call it at any
     * time.
     */
    fun showTip(tip: String) {
        if (!isAdded) {
            return
        }
        if (getActivity() != null && view
                ?.findViewById<View?>(R.id.frag_login_root) != null
        ) {
            // The cast reaches showSnackbar, and the root view must be a LinearLayout for the cast
            // passed to it to succeed.
            val activity = getActivity() as UserLoginActivity?
            activity!!.showSnackbar(
                requireView().findViewById<View?>(
                    R.id.frag_login_root
                ) as LinearLayout, tip, null, false
            )
        }
    }

    /**
     * Handles every click registered in initData by view id. A null view or an unknown id matches
     * no branch and is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.im_login_back_icon -> activity?.finish()
            // Clearing focus first fires each field's FieldFocusListener blur branch if it held
            // focus. An out-of-range field therefore shows its error styling before the silent
            // returns below.
            R.id.btn_login -> {
                (requireView().findViewById<View>(R.id.tie_login_password) as EditText).clearFocus()
                (requireView().findViewById<View>(R.id.tie_login_username) as EditText).clearFocus()
                val userName =
                    (requireView().findViewById<View>(R.id.tie_login_username) as EditText).text!!
                        .toString()
                val password =
                    (requireView().findViewById<View>(R.id.tie_login_password) as EditText).text!!
                        .toString()
                // Only an empty field produces a tip. Lengths outside 6 to 20 return without one
                // and rely on the blur styling already shown.
                if (TextUtils.isEmpty(userName) ||
                    TextUtils.isEmpty(password)
                ) {
                    val tip = activity!!.getString(R.string.toast_tip_input_name_password)
                    showTip(tip)
                    return
                }
                val userNameLen = userName.length
                val passwordLen = password.length
                // The bounds are inclusive: 6 and 20 pass, while 5 and 21 return.
                if ((6 > userNameLen) || (20 < userNameLen)) {
                    return
                }
                if ((6 > passwordLen) || (20 < passwordLen)) {
                    return
                }

                // had_purchased defaults to false when it was never written.
                val registeredSuccessSP: SharedPreferences =
                    (getActivity() as UserLoginActivity)
                        .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                val isUserOrdered = registeredSuccessSP.getBoolean("had_purchased", false)
                // Without a purchase the login has to be confirmed in a dialog first
                if (isUserOrdered || AppConfig.status == AppConfig.ZERO) {
                    // Both the presenter and the cached activity are required; if either is
                    // missing, the click does nothing.
                    if (callback != null && activity != null) {
                        (activity as UserLoginActivity).showLoadingDialog()
                        (callback as LoginPresenterImpl).login(userName, password)
                    }
                } else {
                    // This branch builds a confirmation dialog. It runs when had_purchased is
                    // false and AppConfig.status differs from AppConfig.ZERO.
                    if (!isAdded) {
                        return
                    }
                    if (activity == null) {
                        activity = getActivity() as UserLoginActivity
                    }
                    val dialog = Dialog(activity!!)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    if (null != dialog.window) {
                        // A color of 0 is fully transparent in ARGB, so only the custom layout's
                        // own background shows.
                        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
                    }
                    // Back presses and outside taps cannot close the dialog; only its two buttons
                    // can.
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setContentView(R.layout.custom_message_dialog)
                    // The title and content views use ids from the com.stripe.android R class.
                    // custom_message_dialog must contain views with those ids, or these casts
                    // fail.
                    val title =
                        dialog.findViewById<View?>(com.stripe.android.R.id.title) as TextView
                    val content =
                        dialog.findViewById<View?>(com.stripe.android.R.id.content) as TextView
                    val leftBtn =
                        dialog.findViewById<View?>(R.id.left_btn) as TextView
                    val rightBtn =
                        dialog.findViewById<View?>(R.id.right_btn) as TextView
                    title.text = activity!!.getString(R.string.dialog_title_login_sure)
                    content.text = activity!!.getString(R.string.dialog_desc_login_tip)
                    leftBtn.text = activity!!.getString(R.string.dialog_btn_login_sure)
                    // The confirm button gets a LoginConfirmListener that carries this fragment,
                    // the dialog and the credentials already checked above.
                    leftBtn.setOnClickListener(LoginConfirmListener(this, dialog, userName, password))
                    rightBtn.text = activity!!.getString(R.string.dialog_btn_cancel)
                    // The cancel button gets a DismissDialogListener for the same dialog.
                    rightBtn.setOnClickListener(DismissDialogListener(dialog))
                    if (!dialog.isShowing) {
                        dialog.show()
                    }
                }
            }
            // Registration repeats the login checks but calls the presenter at once, with no
            // purchase check and no confirmation dialog.
            R.id.btn_register -> {
                (requireView().findViewById<View>(R.id.tie_register_username) as EditText).clearFocus()
                (requireView().findViewById<View>(R.id.tie_register_password) as EditText).clearFocus()
                val userName =
                    (requireView().findViewById<View>(R.id.tie_register_username) as EditText).text!!
                        .toString()
                val password =
                    (requireView().findViewById<View>(R.id.tie_register_password) as EditText).text!!
                        .toString()
                if (TextUtils.isEmpty(userName) ||
                    TextUtils.isEmpty(password)
                ) {
                    val tip = activity!!.getString(R.string.toast_tip_input_name_password)
                    showTip(tip)
                    return
                }
                val userNameLen = userName.length
                val passwordLen = password.length
                if ((6 > userNameLen) || (20 < userNameLen)) {
                    return
                }
                if ((6 > passwordLen) || (20 < passwordLen)) {
                    return
                }
                if (callback != null && activity != null) {
                    (activity as UserLoginActivity).showLoadingDialog()
                    (callback as LoginPresenterImpl).register(userName, password)
                }
            }
            // Switches from the login panel to the register panel and reports the register screen
            // to Firebase Analytics as UserRegisterPage. Both panels live in the same layout, so
            // no fragment transaction takes place.
            R.id.tv_register_account -> {
                (requireView().findViewById<View>(
                    R.id.ll_user_login_root
                ) as LinearLayout).visibility = View.GONE
                (requireView().findViewById<View>(
                    R.id.ll_user_register_root
                ) as FrameLayout).visibility = View.VISIBLE
                var firebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
                firebaseAnalytics.setCurrentScreen(activity!!, "UserRegisterPage", null /* class override */ );
            }
            // Switches back to the login panel. Unlike the forward switch, it reports no analytics
            // screen.
            R.id.tv_login_account -> {
                (requireView().findViewById<View>(
                    R.id.ll_user_login_root
                ) as LinearLayout).visibility = View.VISIBLE
                (requireView().findViewById<View>(
                    R.id.ll_user_register_root
                ) as FrameLayout).visibility = View.GONE
            }
            // resolveActivity returns null when no app handles ACTION_VIEW for the URL. Skipping
            // startActivity in that case avoids an ActivityNotFoundException.
            R.id.tv_register_agreement -> {
                val url = activity!!.getString(R.string.url_registration_agreement)
                val intent: Intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(intent)
                }
                return
            }
        }
    }

    /**
     * Closes the loading dialog opened before login or register, then calls showRemovedDialog on
     * the activity. It returns early when the fragment is detached.
     */
    fun hideLoading() {
        if (!isAdded) {
            return
        }
        if (activity == null) {
            // Refills the cache when initView left it null. The non-null cast throws if
            // getActivity() is not a UserLoginActivity.
            activity = getActivity() as UserLoginActivity
        }

        if (activity != null) {
            activity!!.hideLoadingDialog()
            activity!!.showRemovedDialog()
        }
    }

    /**
     * Dismisses its dialog on click, and the isShowing check makes a repeated tap harmless.
     */
    private class DialogDismissListener(private val dialog: Dialog) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Shows a non-cancelable dialog for a failed login or registration. isNotRegister true picks
     * the login title and false the registration title, and desc becomes the body text. Only a
     * login failure with errorCode 103 gets a second button. Every other case shows only the right
     * button, labeled for re-entry.
     */
    fun showErrorDialog(isNotRegister: Boolean, errorCode: Int?, desc: String?) {
        if (!isAdded) {
            return
        }
        if (activity == null) {
            activity = getActivity() as UserLoginActivity
        }

        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.custom_message_dialog)
        val title =
            dialog.findViewById<View>(com.stripe.android.R.id.title) as TextView
        val content =
            dialog.findViewById<View>(com.stripe.android.R.id.content) as TextView
        val leftBtn = dialog.findViewById<View>(R.id.left_btn) as TextView
        val rightBtn = dialog.findViewById<View>(R.id.right_btn) as TextView
        if (isNotRegister) title.text = activity!!.getString(R.string.dialog_title_login)
        else title.text = activity!!.getString(R.string.dialog_title_regist)
        content.text = desc
        if (isNotRegister) {
            // The explicit null check keeps a null errorCode on the single-button path, and 103 is
            // the only code given special handling.
            if ((null != errorCode) && (errorCode == 103)) {
                leftBtn.visibility = View.VISIBLE
                leftBtn.text = activity!!.getString(R.string.dialog_btn_helpe_center)
                rightBtn.text = activity!!.getString(R.string.dialog_btn_close)
                leftBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (dialog.isShowing) dialog.dismiss()
                        // An absent application instance and a missing external_link preference
                        // both yield an empty link.
                        val ctx = LetsApplication.instance
                        val url =
                            if (null == ctx) "" else ctx.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString(
                                "external_link",
                                ""
                            )
                        // From API 24, the first entry of the default LocaleList is the user's top
                        // preference. Older versions only have Locale.getDefault().
                        val currentLocale: Locale
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            currentLocale = LocaleList.getDefault()[0]
                        else currentLocale = Locale.getDefault()
                        val language = currentLocale.language
                        val intent: Intent
                        // The zh, ru and default branches all build the URL the same way: the
                        // fixed host substring in url_equipment_limit is replaced, ignoring case,
                        // with the stored link, which removes that substring when the link is
                        // empty.
                        if (language.equals("zh", ignoreCase = true)) {
                            val zh_url =
                                activity!!.getString(R.string.url_equipment_limit).replace(
                                    "intercom.help",
                                    url ?: "",
                                    true
                                )
                            intent = Intent("android.intent.action.VIEW", Uri.parse(zh_url))
                        } else if (language.equals("ru", ignoreCase = true)) {
                            val ru_url = activity!!.getString(R.string.url_equipment_limit).replace(
                                "intercom.help",
                                url ?: "",
                                true
                            )
                            intent = Intent("android.intent.action.VIEW", Uri.parse(ru_url))
                        } else {
                            val url_ =
                                activity!!.getString(R.string.url_equipment_limit).replace(
                                    "intercom.help",
                                    url ?: "",
                                    true
                                )
                            intent = Intent("android.intent.action.VIEW", Uri.parse(url_))
                        }
                        // As with the agreement link, the browser intent starts only if some app
                        // can resolve it.
                        if (intent.resolveActivity(activity!!.packageManager) != null) {
                            activity!!.startActivity(intent)
                        }
                    }
                })
            } else {
                leftBtn.visibility = View.GONE
                rightBtn.text = activity!!.getString(R.string.dialog_btn_reenter)
            }
        } else {
            leftBtn.visibility = View.GONE
            rightBtn.text = activity!!.getString(R.string.dialog_btn_reenter)
        }
        // Whatever its label, the right button only closes the dialog.
        rightBtn.setOnClickListener(DialogDismissListener(dialog))
        dialog.show()
    }
}
