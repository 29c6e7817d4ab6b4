/*
 * Drives a combined sign-in and registration screen. One inflated layout holds a tips panel, an
 * email sign-in form, an email/password/nickname register form and a phone verification form, and
 * the fragment switches between them by changing their visibility and sliding a card upward. Each
 * button handler reads its text fields and runs the local validators, which show a toast and
 * return false at the first failed check. Only when every check passes does it forward the values
 * to the host through OnWelcomeListener. The host then drives the register buttons and the resend
 * countdown back through the public setters near the end.
 */
package norravio.android.sdk.ui.welcome

import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bytedance.applog.tracker.Tracker
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import norravio.android.sdk.R
import norravio.android.sdk.model.CountryCode
import norravio.android.sdk.ui.countrycodes.CountryCodesActivity
import norravio.android.sdk.ui.web.H5ClickableSpan
import norravio.android.sdk.util.NorravioUtils
import norravio.android.sdk.util.StringUtils
import norravio.android.sdk.util.Validator

/**
 * Every click and check listener below, and the lifecycle overrides at the end, report to Tracker
 * before doing their own work.
 */
class WelcomeFragment : Fragment() {
	/**
	 * Show-password toggle for the sign-in password field; mPasswordViewCheckBox does the same for
	 * the register password field.
	 */
	private lateinit var mLoginPasswordCheck: CheckBox
	private lateinit var mEmailEdit: EditText
	private lateinit var mPasswordEdit: EditText
	private lateinit var mPasswordInputReg: EditText
	private lateinit var mPasswordViewCheckBox: CheckBox
	/**
	 * Set to VISIBLE by showLoginAndRegisterAnim and showVerifyPhoneUI; nothing in this class
	 * hides it again.
	 */
	private lateinit var mControlMask: LinearLayout

	/**
	 * Passed to CountryCodesActivity.startForResult; onActivityResult accepts a result only when
	 * this request code and RESULT_CODE_COUNTRY_CODE both match, so any other result code leaves
	 * mSelectedCode unchanged.
	 */
	private val REQUEST_CODE_COUNTRY_CODE = 1

	private val RESULT_CODE_COUNTRY_CODE = 2

	/**
	 * Bundle key under which onSaveInstanceState stores mSelectedCode and onViewCreated reads it
	 * back.
	 */
	private val KEY_SELECTED_CODE = "key_selected_code"

	/**
	 * Non-null only between onAttach and onDetach, which is why every handler checks it before
	 * calling through.
	 */
	private var mOnWelcomeListener: OnWelcomeListener? = null

	/*当前选中的国家码，用于和手机号一起组成用户输入的手机号*/
	private var mSelectedCode: CountryCode? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The unchecked cast throws ClassCastException when the host Context does not implement
		// OnWelcomeListener, so every host must implement it.
		mOnWelcomeListener = context as OnWelcomeListener
	}

	override fun onDetach() {
		super.onDetach()
		mOnWelcomeListener = null
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.ns_fragment_welcome, container, false)
	}

	override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
		super.onViewCreated(root, savedInstanceState)
		// A recreated fragment keeps the country the user picked before the restart; a fresh one
		// starts from the China code.
		if (savedInstanceState != null) {
			mSelectedCode = savedInstanceState.getParcelable(KEY_SELECTED_CODE)
		} else {
			mSelectedCode = CountryCode.getChinaCode()
		}

		// Both calls must run after mSelectedCode is assigned, because setSelectedCountryCode
		// dereferences it with !!.
		setWelcomeADContent()
		setSelectedCountryCode()

		// Must be assigned before any handler can run the slide animation, since reading an
		// unassigned lateinit property throws.
		mControlMask = root.findViewById(R.id.control_mask)

		mEmailEdit = root.findViewById(R.id.et_welcome_email)
		mPasswordEdit = root.findViewById(R.id.et_welcome_password)
		mPasswordInputReg = root.findViewById(R.id.et_welcome_register_password)
		mPasswordViewCheckBox = root.findViewById(R.id.check_view_password)
		mPasswordViewCheckBox
			.setOnCheckedChangeListener { buttonView, isChecked ->
				Tracker.onCheckedChanged(buttonView, isChecked)
				if (isChecked) {
					mPasswordInputReg.transformationMethod = HideReturnsTransformationMethod.getInstance()
				} else {
					mPasswordInputReg.transformationMethod = PasswordTransformationMethod.getInstance()
				}
				// Puts the cursor back at the end of the text after the transformation method is
				// swapped.
				mPasswordInputReg.setSelection(mPasswordInputReg.length())
			}
		mLoginPasswordCheck = root.findViewById(R.id.loginPasswordCheck)
		mLoginPasswordCheck
			.setOnCheckedChangeListener { buttonView, isChecked ->
				Tracker.onCheckedChanged(buttonView, isChecked)
				if (isChecked) {
					mPasswordEdit.transformationMethod = HideReturnsTransformationMethod.getInstance()
				} else {
					mPasswordEdit.transformationMethod = PasswordTransformationMethod.getInstance()
				}
				mPasswordEdit.setSelection(mPasswordEdit.length())
			}

		root.findViewById<View>(R.id.btn_welcome_sign_in)
			.setOnClickListener {
				Tracker.onClick(it)
				if (null != mOnWelcomeListener) {
					val emailEdit: EditText = root.findViewById(R.id.et_welcome_email)
					val passwordEdit: EditText = root.findViewById(R.id.et_welcome_password)

					val email: String = emailEdit.text.toString()
					val password: String = passwordEdit.text.toString()

					// The && chain short-circuits, so only the first failure is reported; for
					// example, an empty email with a short password shows just the email-empty
					// toast.
					if (validateEmail(email) && validatePassword(password)) {
						mOnWelcomeListener!!.onSignIn(email, password)
					}
				}
			}

		root.findViewById<View>(R.id.text_welcome_forgetpassword)
			.setOnClickListener {
				Tracker.onClick(it)
				showForgetPasswordUI()
			}

		root.findViewById<View>(R.id.btn_welcome_norravio_auth)
			.setOnClickListener {
				Tracker.onClick(it)
				showNorravioAuthUI()
			}

		// The register form is shown and animated before the host is told, so the host's
		// onPrepareRegister sees the form already visible.
		root.findViewById<View>(R.id.btn_welcome_norravio_register)
			.setOnClickListener {
				Tracker.onClick(it)
				showRegisterUI()
				if (null != mOnWelcomeListener) {
					mOnWelcomeListener!!.onPrepareRegister()
				}
			}

		// The host can disable this button through setNextStepButton; the checks below run only
		// while it is enabled.
		root.findViewById<View>(R.id.btn_welcome_register_next)
			.setOnClickListener {
				Tracker.onClick(it)
				if (null != mOnWelcomeListener) {
					val emailEdit: EditText = root.findViewById(R.id.et_welcome_register_email)
					val passwordEdit: EditText = root.findViewById(R.id.et_welcome_register_password)
					val nicknameEdit: EditText = root.findViewById(R.id.et_welcome_register_nickname)

					val email: String = emailEdit.text.toString()
					val password: String = passwordEdit.text.toString()
					val nickname: String = nicknameEdit.text.toString()
					if (validateEmail(email) && validatePassword(password)
						&& validateNickName(nickname)) {
						mOnWelcomeListener!!.onRegisterSetEmailAndPassword(email, password, nickname)
					}
				}
			}

		root.findViewById<TextView>(R.id.tv_country_code)
			.setOnClickListener {
				Tracker.onClick(it)
				showCountryCodePickerUI()
			}

		root.findViewById<View>(R.id.btn_welcome_register_send_verify_code)
			.setOnClickListener {
				Tracker.onClick(it)
				// askPrivacy returns true when the agreement box is unchecked, after it has shown
				// its toast, so the click stops here without touching the listener.
				if(askPrivacy()){
					return@setOnClickListener
				}
				if (null != mOnWelcomeListener) {
					val phoneEdit: EditText = root.findViewById(R.id.et_welcome_register_phone)

					val phone: String = phoneEdit.text.toString()
					// Uses the code currently held from the picker or the default, not text typed
					// by the user.
					val countryCode: String = mSelectedCode!!.getCode()

					if (validateCountryCode(countryCode, phone)) {
						mOnWelcomeListener!!.onRegisterSendVerifyCode(mSelectedCode!!.getCode(), phone)
					}
				}
			}

		// The passcode is checked only after the phone number passes validateCountryCode, so a bad
		// phone number hides a bad passcode.
		root.findViewById<View>(R.id.btn_welcome_register)
			.setOnClickListener {
				Tracker.onClick(it)
				if(askPrivacy()){
					return@setOnClickListener
				}
				if (null != mOnWelcomeListener) {
					val verifyCodeEdit: EditText = root.findViewById(
						R.id.et_welcome_register_verify_code)
					val phoneEdit: EditText = root.findViewById(R.id.et_welcome_register_phone)

					val passCode: String = verifyCodeEdit.text.toString()
					val phone: String = phoneEdit.text.toString()
					val countryCode: String = mSelectedCode!!.getCode()

					if (validateCountryCode(countryCode, phone)
						&& validatePassCode(passCode)) {
						mOnWelcomeListener!!.onRegisterPhoneVerify(mSelectedCode!!.getCode(), phone, passCode)
					}
				}
			}
		// A LinkMovementMethod is needed for clickable spans in this TextView to receive taps.
		root.findViewById<TextView>(R.id.text_verifyreg_privacy).movementMethod = LinkMovementMethod.getInstance()
		H5ClickableSpan.replaceClickSpan(root.findViewById(R.id.text_verifyreg_privacy))
		//收不到验证码
		root.findViewById<TextView>(R.id.tv_verifyphone_not_receiver_code)
			.setOnClickListener {
				Tracker.onClick(it)
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://help.cloudsync.example/?p=2924"))
				// No resolve check is made first; when no app can open the link, the
				// ActivityNotFoundException is caught and a toast is shown instead.
				try {
					startActivity(intent)
				} catch (e: ActivityNotFoundException) {
					Toast.makeText(requireActivity(), R.string.not_found_activity, Toast.LENGTH_SHORT).show()
				}
			}

	}

	/**
	 * The result is inverted relative to agreePrivacy: true means "not agreed, stop", and in that
	 * case a toast has already been shown.
	 */
	private fun askPrivacy(): Boolean {
		return if(agreePrivacy()) false else {
			Toast.makeText(requireActivity(),R.string.require_agree_privacy, Toast.LENGTH_SHORT).show()
			true
		}
	}

	/**
	 * Reads the checkbox on every call; view!! throws if the fragment has no view, which cannot
	 * happen inside the click handlers that call it.
	 */
	private fun agreePrivacy():Boolean{
		return view!!.findViewById<AppCompatCheckBox>(R.id.agree_privacy).isChecked
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putParcelable(KEY_SELECTED_CODE, mSelectedCode)
	}

	/**
	 * 登录注册页标题和广告内容
	 */
	private fun setWelcomeADContent() {
		// The title is replaced only when the configured value is non-empty; otherwise the
		// layout's own text stays.
		if (StringUtils.isNotEmpty(NorravioUtils.getWelcomeAdTitle())) {
			val view = view!!
			view.findViewById<TextView>(R.id.tv_login_register_title).text = NorravioUtils.getWelcomeAdTitle()
		}
		val contentString: Array<out String?>? = NorravioUtils.getWelcomeAdContent()
		// At least four entries are needed; with fewer, all four ad fields keep their layout text,
		// and entries past index 3 are ignored.
		if (null != contentString && contentString.size >= 4) {
			val view = view!!
			view.findViewById<TextView>(R.id.tv_welcome_ad_title).text = contentString[0]
			view.findViewById<TextView>(R.id.tv_welcome_ad_content1).text = contentString[1]
			view.findViewById<TextView>(R.id.tv_welcome_ad_content2).text = contentString[2]
			view.findViewById<TextView>(R.id.tv_welcome_ad_content3).text = contentString[3]
		}
	}

	private fun gotoWxAuth() {
		val req = SendAuth.Req()
		req.scope = "snsapi_userinfo"
		req.state = "wechat_sdk_demo_test"
		val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
		api.sendReq(req)
	}

	/**
	 * Checks run in a fixed order (empty, too short, too long, format), and each failure shows its
	 * own toast and returns false.
	 */
	private fun validateEmail(email: String?): Boolean {
		if (TextUtils.isEmpty(email)) {
			showEmailEmptyError()
			return false
		}

		// A null email has already returned at the isEmpty check, so !! cannot throw here.
		if (email!!.length < Validator.EMAIL_MIN_LENGTH) {
			showEmailTooShortError()
			return false
		}

		if (email.length > Validator.EMAIL_MAX_LENGTH) {
			showEmailTooLongError()
			return false
		}

		if (!Validator.validateEmail(email)) {
			showEmailMalformedError()
			return false
		}

		return true
	}

	/**
	 * Only emptiness and length bounds are checked; password content is not inspected.
	 */
	private fun validatePassword(password: String?): Boolean {
		if (TextUtils.isEmpty(password)) {
			showPasswordEmptyError()
			return false
		}

		if (password!!.length < Validator.PASSWORD_MIN_LENGTH) {
			showPasswordTooShortError()
			return false
		}

		if (password.length > Validator.PASSWORD_MAX_LENGTH) {
			showPasswordTooLongError()
			return false
		}

		return true
	}

	private fun validateNickName(nickname: String?): Boolean {
		if (TextUtils.isEmpty(nickname)) {
			showNicknameEmptyError()
			return false
		}

		// Length counts UTF-16 chars, so a 20-char nickname passes and a 21-char one fails.
		if (nickname!!.length > 20) {
			showNicknameTooLongError()
			return false
		}

		return true
	}

	/**
	 * Chooses the phone rule by exact string match: "+86" uses the Chinese check, while anything
	 * else, including "86" without a plus, goes to the international check together with the code.
	 */
	private fun validateCountryCode(countryCode: String?, phone: String?): Boolean {
		if ("+86" == countryCode) {
			if (Validator.isChinesePhone(phone!!)) {
				return true
			}

			showInvalidChinesePhoneMessage()
			return false
		} else {
			if (Validator.isInternationalPhone(countryCode!!, phone!!)) {
				return true
			}

			showInvalidInternationalPhoneMessage()
			return false
		}
	}

	/**
	 * Any string that Validator.isPasscode rejects produces the invalid-passcode toast.
	 */
	private fun validatePassCode(passCode: String?): Boolean {
		if (Validator.isPasscode(passCode!!)) {
			return true
		}

		Toast
			.makeText(requireActivity(), R.string.verifyphone_invaild_passcode_message, Toast.LENGTH_SHORT)
			.show()

		return false
	}

	private fun showEmailEmptyError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_please_enter_email_addr, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showEmailTooShortError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_email_address_too_short, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showEmailTooLongError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_email_address_too_long, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showEmailMalformedError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_email_address_is_malformed, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showPasswordEmptyError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_please_enter_password, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showPasswordTooShortError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_password_too_short, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showPasswordTooLongError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_password_too_long, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showNicknameEmptyError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_please_enter_nickname, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showNicknameTooLongError() {
		Toast
			.makeText(requireActivity(), R.string.module_welcome_nickname_too_long, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showInvalidChinesePhoneMessage() {
		Toast
			.makeText(requireActivity(), R.string.verifyphone_invalid_chinese_phone_message, Toast.LENGTH_SHORT)
			.show()
	}

	private fun showInvalidInternationalPhoneMessage() {
		Toast
			.makeText(requireActivity(), R.string.verifyphone_invalid_international_phone_message, Toast.LENGTH_SHORT)
			.show()
	}

	/**
	 * Resolves a handler before starting the intent, so a device with no browser gets a toast
	 * rather than an exception.
	 */
	private fun showForgetPasswordUI() {
		val intent = Intent(Intent.ACTION_VIEW)
		intent.data = Uri.parse("https://www.cloudsync.example/d/forget_pwd")
		if (context != null && intent.resolveActivity(context!!.packageManager) != null) {
			startActivity(intent)
		} else {
			Toast
				.makeText(requireActivity(), R.string.module_welcome_no_activity_forgetpassword, Toast.LENGTH_SHORT)
				.show()
		}
	}

	/**
	 * Slides the login/register card up over the header image. The card's top margin is animated
	 * from its current value to minus the header height plus 10 px over 300 ms. For example, with
	 * a 400 px header and a 0 margin the card moves from 0 to -390, leaving 10 px of header
	 * showing.
	 */
	private fun showLoginAndRegisterAnim() { //整体上移动画
		mControlMask.visibility = View.VISIBLE
		val view = view!!
		val partial_cardview = view.findViewById<CardView>(R.id.cv_partial_login_register)
		val head_background = view.findViewById<ImageView>(R.id.img_head_background)
		val title = view.findViewById<TextView>(R.id.tv_login_register_title)
		title.visibility = View.GONE
		val layoutParams = partial_cardview.layoutParams as LinearLayout.LayoutParams
		val fromTopMargin = layoutParams.topMargin
		// Uses the header's measured height, so it depends on layout having already completed,
		// which is true by the time a button is tapped.
		val toTopMargin = -head_background.height + 10
		val animator = ValueAnimator.ofInt(fromTopMargin, toTopMargin)
		animator.duration = 300
		animator.addUpdateListener { animation ->
			val topMargin = animation.animatedValue as Int
			layoutParams.topMargin = topMargin
			// Reassigning layoutParams requests a new layout on each frame; changing the topMargin
			// field alone would not move the card.
			partial_cardview.layoutParams = layoutParams
			// A ValueAnimator's last frame lands exactly on the end value, so this branch runs
			// once at the end and then hides the header and flattens the card.
			if (topMargin == toTopMargin) { //隐藏头背景
				head_background.visibility = View.INVISIBLE
				partial_cardview.setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.transparent))
				partial_cardview.cardElevation = 0f
			}
		}
		animator.start()
	}

	/**
	 * Swaps the tips panel for the sign-in form and then runs the same slide animation as
	 * showRegisterUI.
	 */
	private fun showNorravioAuthUI() {
		val view = view!!
		view.findViewById<View>(R.id.ll_welcome_tips).visibility = View.GONE
		view.findViewById<View>(R.id.ll_welcome_sing_in).visibility = View.VISIBLE
		showLoginAndRegisterAnim()
	}

	private fun showRegisterUI() {
		val view = view!!
		view.findViewById<View>(R.id.ll_welcome_tips).visibility = View.GONE
		view.findViewById<View>(R.id.fl_welcome_register).visibility = View.VISIBLE
		showLoginAndRegisterAnim()
	}

	private fun showCountryCodePickerUI() {
		CountryCodesActivity.startForResult(this,
			REQUEST_CODE_COUNTRY_CODE,
			RESULT_CODE_COUNTRY_CODE)
	}

	/**
	 * A matching result is expected to carry the picked CountryCode under
	 * CountryCodesActivity.KEY_COUNTRY_CODE, since data is dereferenced with !!.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (REQUEST_CODE_COUNTRY_CODE == requestCode
			&& RESULT_CODE_COUNTRY_CODE == resultCode) {
			mSelectedCode = data!!.getParcelableExtra(CountryCodesActivity.KEY_COUNTRY_CODE)
			setSelectedCountryCode()
		}
	}

	/**
	 * Skips the label update when the fragment has no view; the field is still updated and saved.
	 */
	private fun setSelectedCountryCode() {
		if (this.view != null) {
			val view = view!!
			view.findViewById<TextView>(R.id.tv_country_code).text = mSelectedCode!!.getCountry()
			// This second assignment is what stays on the label, so it shows the dial code, for
			// example +86.
			view.findViewById<TextView>(R.id.tv_country_code).text = String.format("%s",
				mSelectedCode!!.getCode())
		}
	}

	/**
	 * Called by the host to move from the register form to the phone verification panel; it
	 * changes only visibility and the mask, without the slide animation.
	 */
	fun showVerifyPhoneUI() {
		mControlMask.visibility = View.VISIBLE
		val view = view!!
		view.findViewById<View>(R.id.ll_welcome_tips).visibility = View.GONE
		view.findViewById<View>(R.id.fl_welcome_register).visibility = View.GONE
		view.findViewById<View>(R.id.ll_welcome_register_phone_verify).visibility = View.VISIBLE
	}

	fun setNextStepButton(enable: Boolean) {
		val nextBtn = view!!.findViewById<Button>(R.id.btn_welcome_register_next)
		nextBtn.isEnabled = enable
	}

	fun setResendBtn(enable: Boolean) {
		val resendBtn = view!!.findViewById<TextView>(R.id.btn_welcome_register_send_verify_code)
		resendBtn.isEnabled = enable
	}

	/**
	 * Formats the resend label with the remaining seconds, for example 59, in the
	 * verifyphone_resend_in_seconds string.
	 */
	fun setTickingText(leftSeconds: Long) {
		val resendBtn = view!!.findViewById<TextView>(R.id.btn_welcome_register_send_verify_code)
		resendBtn.text = getString(R.string.verifyphone_resend_in_seconds, leftSeconds)
	}

	/**
	 * Restores the plain resend label once the host's countdown ends; enabling the button again is
	 * done separately through setResendBtn.
	 */
	fun showCountDownFinishText() {
		val resendBtn = view!!.findViewById<TextView>(R.id.btn_welcome_register_send_verify_code)
		resendBtn.text = getString(R.string.verifyphone_resend)
	}

	override fun onHiddenChanged(hidden: Boolean) {
		Tracker.onHiddenChanged(this, hidden)
		super.onHiddenChanged(hidden)
	}

	override fun onPause() {
		Tracker.onPause(this)
		super.onPause()
	}

	override fun onResume() {
		Tracker.onResume(this)
		super.onResume()
	}

	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		Tracker.setUserVisibleHint(this, isVisibleToUser)
		super.setUserVisibleHint(isVisibleToUser)
	}

	/**
	 * The host receives these calls only after this fragment's local validation has passed, with
	 * the dial code taken from mSelectedCode for the two phone calls.
	 */
	interface OnWelcomeListener {
		fun onPrepareRegister()

		fun onSignIn(email: String, password: String)
		fun onRegisterSetEmailAndPassword(email: String, password: String, nickname: String)
		fun onRegisterSendVerifyCode(countryCode: String, phone: String)
		fun onRegisterPhoneVerify(countryCode: String, phoneNum: String, passCode: String)
	}
}
