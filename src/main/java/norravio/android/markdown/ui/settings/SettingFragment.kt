/*
 * Builds the settings screen: onActivityCreated fills the version label, wires each control to its
 * action, then calls updateUserInfo. updateUserInfo picks the logged-in or logged-out layout and
 * fills quota and date figures through updateUI, using cached user info or info it fetches. Login
 * changes travel through EventBus: a successful WelcomeActivity result and a logout both post a
 * LoginEvent, and onLoginResult re-runs updateUserInfo on the main thread. The fragment registers
 * with EventBus when its view is created and unregisters when the view is destroyed, disposing any
 * pending fetch, because the handlers and subscribers dereference view!!. A BackPressedEvent
 * naming this class finishes the host activity.
 */
package norravio.android.markdown.ui.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import io.reactivex.disposables.Disposable

import java.util.Locale

import norravio.android.markdown.BuildConfig
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.ui.common.EditTextDialogFragment
import norravio.android.markdown.utils.ExceptionUtils
import norravio.android.markdown.utils.TimeUtils
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.markdown.widget.CustomProgressBar
import norravio.androidx.common.widget.ShadowLayout
import norravio.android.sdk.model.UserInfo
import norravio.android.sdk.ui.feedback.SobotMainActivity
import norravio.android.sdk.ui.web.H5Activity
import norravio.android.sdk.ui.welcome.WelcomeActivity
import norravio.android.sdk.util.IntentUtils
import norravio.android.sdk.util.StringUtils
import norravio.android.markdown.utils.UiUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every handler looks its views up again through view!!, which holds a value only between
 * onCreateView and onDestroyView, so handlers must not run outside that window.
 */
class SettingFragment : Fragment() {

    /**
     * The user-info fetch in flight, disposed with the view it would write to.
     */
    private var userInfoDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so each newly created view registers once
        // and events are not delivered here while no view exists.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<TextView>(R.id.tv_settings_current_version).text = BuildConfig.VERSION_NAME

        view!!.findViewById<ShadowLayout>(R.id.sl_settings_logout).setOnClickListener {
            // The base URL is read before removeAll wipes the stored account data and is written
            // back afterwards; reversing the order would save an already cleared value.
            val baseUrl = UserInfoRepository.getInstance().baseUrl
            UserInfoRepository.getInstance().removeAll()
            UserInfoRepository.getInstance().saveBaseUrl(baseUrl) // the configured server outlives the sign-out
            // RESULT_CANCELED is not Activity.RESULT_OK, so onLoginResult switches to the logged-out layout and
            // leaves the logout button hidden.
            EventBus.getDefault().post(LoginEvent(Activity.RESULT_CANCELED))
            view!!.findViewById<ShadowLayout>(R.id.sl_settings_logout).visibility = View.GONE
            Toast.makeText(activity, R.string.logout_success, Toast.LENGTH_SHORT).show()
        }

        view!!.findViewById<LinearLayout>(R.id.ll_settings_not_login).setOnClickListener {
            if (UserInfoRepository.getInstance().needLogin()) {
                // Request code 0 is the value onActivityResult checks for; the row does nothing
                // when needLogin reports that no login is required.
                startActivityForResult(WelcomeActivity.makeIntent(context!!, UserInfoRepository.getInstance().baseUrl), 0)
            }
        }


        view!!.findViewById<ImageView>(R.id.iv_settings_online_cs).setOnClickListener {
            SobotMainActivity.startFeedback(activity)
        }


        view!!.findViewById<TextView>(R.id.tv_settings_report_problem).setOnClickListener {
            sendFeedbackEmail()
        }

        view!!.findViewById<TextView>(R.id.languageSwitch).setOnClickListener {
            activity?.let {
                startActivity(LanguageSettingsActivity.makeIntent(it))
            }
        }

        view!!.findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            // The row's own label is passed on as the title of the web page screen.
            openURL("http://help.service.example/?p=3961", view!!.findViewById<TextView>(R.id.privacyPolicy).text.toString())
        }

        view!!.findViewById<TextView>(R.id.termsOfService).setOnClickListener {
            openURL("http://help.service.example/?page_id=490", view!!.findViewById<TextView>(R.id.termsOfService).text.toString())
        }

        view!!.findViewById<TextView>(R.id.accountCancellation).setOnClickListener {
            H5Activity.startActivity(requireActivity(), "https://workspace.service.example/inbox/collect/FORM_ID/submitv2", getString(R.string.setting_account_cancellation))
        }


        view!!.findViewById<TextView>(R.id.tv_settings_download_app).setOnClickListener {
            if (context != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                // The market scheme hands the listing to an installed app store; resolveActivity
                // returning null means no app can handle it, so a toast is shown instead of
                // letting startActivity throw.
                intent.data = Uri.parse("market://details?id=norravio.android")
                val packageManager = activity?.packageManager
                if (intent.resolveActivity(packageManager!!) != null) {
                    startActivity(intent)
                } else {
                    UiUtils.showToast(R.string.no_app_market)
                }
            }
        }

        // The listener is attached before isChecked is restored below, so restoring a stored true
        // fires it, which swaps in the selected icon and writes the same value back to the
        // repository.
        view!!.findViewById<Switch>(R.id.switch_settings_night_mode).setOnCheckedChangeListener { _, isChecked ->
            val resId = if (isChecked) R.drawable.icon_night_selected else R.drawable.icon_night_normal
            view!!.findViewById<Switch>(R.id.switch_settings_night_mode).setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
            UserInfoRepository.getInstance().setNightMode(isChecked)
        }
        view!!.findViewById<Switch>(R.id.switch_settings_night_mode).isChecked = UserInfoRepository.getInstance().isNightMode()

        // The web URL row is set up only in the WEBDEBUG flavor; in other builds it keeps its
        // layout visibility and gets no click handler.
        if (BuildConfig.FLAVOR == "WEBDEBUG") {
            view!!.findViewById<TextView>(R.id.tv_settings_web_url).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_settings_web_url).text = UserInfoRepository.getInstance().getWebURL()
            view!!.findViewById<TextView>(R.id.tv_settings_web_url).setOnClickListener {
                // An empty label prefills the dialog with just the scheme, leaving the user to
                // type the host.
                val url = if (StringUtils.isEmpty(view!!.findViewById<TextView>(R.id.tv_settings_web_url).text.toString())) {
                    "http://"
                } else {
                    view!!.findViewById<TextView>(R.id.tv_settings_web_url).text.toString()
                }
                EditTextDialogFragment.newInstance("Web URL", "修改Web资源部署的服务器地址", url, getString(R.string.common_ok), getString(R.string.common_cancel)).setPositiveClickListener(object : EditTextDialogFragment.OnPositiveClickListener {
                    override fun onClick(view: View, content: String) {
                        UserInfoRepository.getInstance().saveWebURL(content)
                        // The qualified this is needed because the callback's view parameter
                        // shadows the fragment's view property.
                        this@SettingFragment.view!!.findViewById<TextView>(R.id.tv_settings_web_url).text = content
                    }
                }).show(fragmentManager!!, FRAGMENT_TAG_SET_WEB_URL)
            }
        }

        updateUserInfo()
    }

    private fun openURL(url: String, title: String) {
        // Does nothing when the fragment has no context, as when it is detached.
        context?.let {
            H5Activity.startActivity(it, url, title)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the login started from the not-logged-in row uses request code 0; a cancelled
        // result or a missing result intent leaves the screen unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                // Credentials are saved before updateApi and before the event, so both updateApi
                // and the updateUserInfo call that onLoginResult makes run with the new username
                // and token already stored.
                Injection.provideUserInfoRepository().saveUsernameAndToken(intent.getStringExtra(WelcomeActivity.EXTRA_USERNAME), intent.getStringExtra(WelcomeActivity.EXTRA_TOKEN))
                Injection.provideNorravioFilesRepository().updateApi()
                EventBus.getDefault().post(LoginEvent(resultCode))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Disposing stops a late fetch result from reaching updateUI once view no longer holds a
        // value.
        userInfoDisposable?.dispose()
    }

    private fun updateUserInfo() {
        // Exactly one of the two layouts is visible after this branch; a logout followed by this
        // call hides the logged-in layout that updateUI filled earlier.
        if (UserInfoRepository.getInstance().needLogin()) {
            // 未登录
            view!!.findViewById<LinearLayout>(R.id.ll_settings_not_login).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.ll_settings_login).visibility = View.GONE
        } else {
            // 已登录
            view!!.findViewById<LinearLayout>(R.id.ll_settings_not_login).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.ll_settings_login).visibility = View.VISIBLE

            val userInfo = UserInfoRepository.getInstance().getUserInfo()

            // With no cached user info it is fetched. Results are observed on the UI scheduler
            // because updateUI writes to views; a failure is shown as other requests show theirs.
            if (userInfo == null) {
                userInfoDisposable = Injection.provideNorravioFilesRepository().fetchUserInfo()
                        .observeOn(SchedulerProvider.ui())
                        .subscribe({ info -> updateUI(info) }, { ExceptionUtils.defaultDeal(it) })
            } else {
                updateUI(userInfo)
            }
        }
    }

    /**
     * Expiry and reset dates are the current clock plus the remaining milliseconds, formatted
     * yyyy-MM-dd; for example, 86,400,000 ms left gives tomorrow's date.
     */
    private fun updateUI(userInfo: UserInfo) {
        // 昵称
        view!!.findViewById<TextView>(R.id.tv_settings_nickname).text = userInfo.getNickName()
        // 坚果云账号
        view!!.findViewById<TextView>(R.id.tv_settings_username).text = UserInfoRepository.getInstance().getUsername()

        // Paid accounts show storage used against the total plus an expiry date; free accounts
        // show upload and download allowances, where each limit is the used amount plus the free
        // remainder.
        if (userInfo.isIsPaidUser) {
            var resId = R.drawable.icon_version_pro
            if (userInfo.isIsInTeam) {
                resId = R.drawable.icon_version_team
            }
            // PRO 或 团队版用户
            view!!.findViewById<TextView>(R.id.tv_settings_nickname).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0)
            // 存储空间用量
            view!!.findViewById<TextView>(R.id.tv_settings_up_rate).text = getString(R.string.module_settings_used_size, StringUtils.readableFileSize(userInfo.getUsedStorageSize()), StringUtils.readableFileSize(userInfo.getTotalStorageSize()))
            // 存储空间进度
            if (userInfo.getTotalStorageSize() != 0L) {
                // The fraction is used over total, so 3 GB of 10 GB gives 0.3; a zero total skips
                // the call and the bar keeps whatever progress it had.
                view!!.findViewById<CustomProgressBar>(R.id.pb_up_rate).setProgress(userInfo.getUsedStorageSize().toDouble() / userInfo.getTotalStorageSize())
            }
            // 下行流量限额
            view!!.findViewById<TextView>(R.id.tv_settings_down_rate).visibility = View.GONE
            view!!.findViewById<CustomProgressBar>(R.id.pb_down_rate).visibility = View.GONE
            // 到期时间
            view!!.findViewById<TextView>(R.id.tv_settings_expire_left_time).text = getString(R.string.module_settings_account_expire_left_time, TimeUtils.formatDate(System.currentTimeMillis() + userInfo.accountExpireLeftTime, "yyyy-MM-dd"))
        } else {
            // 免费用户
            view!!.findViewById<TextView>(R.id.tv_settings_nickname).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_version_free, 0)
            // 上行流量限额
            view!!.findViewById<TextView>(R.id.tv_settings_up_rate).text = getString(R.string.module_settings_up_rate, StringUtils.readableFileSize(userInfo.getUsedUpRate()), StringUtils.readableFileSize(userInfo.getUsedUpRate() + userInfo.getFreeUpRate()))
            if (userInfo.getUsedUpRate() + userInfo.getFreeUpRate() != 0L) {
                // With 200 MB used and 800 MB free, the limit is 1000 MB and the progress is 0.2;
                // the zero check above keeps an account with no allowance from dividing by zero.
                view!!.findViewById<CustomProgressBar>(R.id.pb_up_rate).setProgress(userInfo.getUsedUpRate().toDouble() / (userInfo.getUsedUpRate() + userInfo.getFreeUpRate()))
            }
            // 下行流量限额
            view!!.findViewById<TextView>(R.id.tv_settings_down_rate).visibility = View.VISIBLE
            // Both download views are made visible again here because the paid branch hides them,
            // and the same view can switch between account types after a new login.
            view!!.findViewById<CustomProgressBar>(R.id.pb_down_rate).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_settings_down_rate).text = getString(R.string.module_settings_down_rate, StringUtils.readableFileSize(userInfo.getUsedDownRate()), StringUtils.readableFileSize(userInfo.getUsedDownRate() + userInfo.getFreeDownRate()))
            if (userInfo.getUsedDownRate() + userInfo.getFreeDownRate() != 0L) {
                view!!.findViewById<CustomProgressBar>(R.id.pb_down_rate).setProgress(userInfo.getUsedDownRate().toDouble() / (userInfo.getUsedDownRate() + userInfo.getFreeDownRate()))
            }
            // 流量重置时间
            view!!.findViewById<TextView>(R.id.tv_settings_expire_left_time).text = getString(R.string.module_settings_reset_traffic, TimeUtils.formatDate(System.currentTimeMillis() + userInfo.rateResetLeftMills, "yyyy-MM-dd"))
        }

        // Reached for both account types, so the logout button appears whenever user info has been
        // shown.
        view!!.findViewById<ShadowLayout>(R.id.sl_settings_logout).visibility = View.VISIBLE
    }

    private fun sendFeedbackEmail() {
        // The subject template takes the version name and the edit resource version as its two
        // arguments, formatted with the device's default locale.
        val title = String.format(Locale.getDefault(), getString(R.string.feedback_email_title), BuildConfig.VERSION_NAME, BuildConfig.EDIT_RES_VERSION)
        val intent = IntentUtils.makeSendMailIntent("android.feedback@service.example", title, getString(R.string.feedback_email_text), null)
        // When no installed app handles the mail intent, startActivity throws
        // ActivityNotFoundException, which is turned into a toast.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            UiUtils.showToast(R.string.no_email_application)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginResult(e: LoginEvent) {
        updateUserInfo()
        if (e.loginResult == Activity.RESULT_OK) {
            view!!.findViewById<ShadowLayout>(R.id.sl_settings_logout).visibility = View.VISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackPressed(e: BackPressedEvent) {
        // The event names the fragment on screen by its simple class name, and back closes the
        // host activity only when that name is this one.
        if (e.currentFragmentName == this.javaClass.simpleName) {
            activity?.finish()
        }
    }

    companion object {
        /**
         * Tag under which the web URL dialog is added to the fragment manager.
         */
        private const val FRAGMENT_TAG_SET_WEB_URL = "fragment.tag.SET_WEB_URL"
    }
}
