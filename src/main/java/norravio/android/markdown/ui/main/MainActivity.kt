/*
 * Hosts the app's four main tabs in a ViewPager with a hand-built bottom navigation bar, and holds
 * first use behind a privacy dialog. On creation it either shows the dialog or starts
 * QuickLoginTask at once. Agreeing in the dialog also starts the task. When the task ends, it
 * posts a login event if it signed in from a stored system account, then calls agree(), which
 * starts the SDK and reopens any recorded unsaved new file. Tab taps and page swipes both go
 * through selectNavigationItem, which keeps currentSelectedItem, the bar icons and the pager page
 * in step. Back presses go over EventBus to the shown fragment.
 */
package norravio.android.markdown.ui.main

import android.accounts.AccountManager
import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bytedance.applog.tracker.Tracker
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import norravio.android.markdown.App
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseActivity
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.ui.files.FilesFragment
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.ui.norravio.NorravioFragment
import norravio.android.markdown.ui.recentlyfile.RecentFilesFragment
import norravio.android.markdown.ui.settings.SettingFragment
import norravio.android.markdown.utils.EasyTracker
import norravio.android.markdown.utils.FileUtil
import norravio.android.sdk.account.AccountInfo
import norravio.android.sdk.account.NorravioAccountUtils
import norravio.android.sdk.ui.splash.PrivacyDialog
import norravio.android.sdk.util.NorravioUtils
import norravio.android.sdk.util.SPManager
import norravio.android.sdk.util.StringUtils
import org.apache.commons.lang3.time.DateFormatUtils
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.textColor

class MainActivity : BaseActivity() {
    /**
     * Index of the highlighted tab, 0 to 3 in the order of fragments. It starts at 0 to match the
     * pager's first page.
     */
    private var currentSelectedItem = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // While the privacy prompt is pending, quick login waits until the user agrees in the
        // dialog.
        if (SPManager.isShowSplashPrivacy()) {
            showPrivacyDialog()
        } else {
            QuickLoginTask(this).execute()
        }
        (findViewById<View>(R.id.place_empty).parent as? ViewGroup)?.removeView(findViewById(R.id.place_empty))
        findViewById<RelativeLayout>(R.id.mainBackground).background = null
        findViewById<ViewPager>(R.id.viewPager).adapter =
            MainFragmentsAdapter(supportFragmentManager, fragments)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(onPageChangeListener)
        // There are four pages and a limit of 3, so every fragment stays created whichever page is
        // shown, and switching tabs never rebuilds a page.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
    }

    /**
     * Reuses a dialog the fragment manager already holds under the tag, such as one restored after
     * a configuration change, and only rebinds its listeners to this activity. Otherwise it
     * creates and shows a new dialog.
     */
    private fun showPrivacyDialog() {
        var privacyDialog =
            supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PRIVACY_DIALOG) as PrivacyDialog?
        if (privacyDialog == null) {
            privacyDialog =
                PrivacyDialog.newInstance(getString(R.string.app_name))
                    .setOnAgreeClick(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            Tracker.onClick(v)
                            // Agree hides the blocking mask and starts quick login, which ends by
                            // calling agree().
                            findViewById<FrameLayout>(R.id.privacy_mask).visibility = View.GONE
                            QuickLoginTask(this@MainActivity).execute()
                        }

                    })
                    .setOnCancelClick(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            Tracker.onClick(v)
                            // Cancel leaves the mask over the screen. The mask then takes each tap
                            // and reopens the dialog through askPrivacy while the prompt is still
                            // pending.
                            findViewById<FrameLayout>(R.id.privacy_mask).visibility = View.VISIBLE
                            findViewById<FrameLayout>(R.id.privacy_mask)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        Tracker.onClick(v)
                                        askPrivacy()
                                    }

                                })
                        }

                    })
            privacyDialog.show(supportFragmentManager, FRAGMENT_TAG_PRIVACY_DIALOG)
        } else {
            // These are the same handlers as for a new dialog. They are rebound so that the found
            // instance calls back into this activity.
            privacyDialog.setOnAgreeClick(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Tracker.onClick(v)
                    findViewById<FrameLayout>(R.id.privacy_mask).visibility = View.GONE
                    QuickLoginTask(this@MainActivity).execute()
                }
            })
                .setOnCancelClick(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Tracker.onClick(v)
                        findViewById<FrameLayout>(R.id.privacy_mask).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.privacy_mask)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    Tracker.onClick(v)
                                    askPrivacy()
                                }
                            })
                    }
                })


        }
    }

    /**
     * Returns true when the privacy prompt is pending and has just been shown, so the caller
     * should stop. False means the user may go on.
     */
    private fun askPrivacy(): Boolean {
        if (SPManager.isShowSplashPrivacy()) {
            showPrivacyDialog()
            return true
        }
        return false
    }

    /**
     * Called from QuickLoginTask.onPostExecute whether or not sign-in happened. It starts the SDK
     * lazily, sets the welcome ad texts, then checks for a pending new file.
     */
    private fun agree() {

        App.lazyInitSdk()

        NorravioUtils.setWelcomeAdContent(
            getString(R.string.welcome_ad_title),
            getString(R.string.welcome_ad_content1),
            getString(R.string.welcome_ad_content2),
            getString(R.string.welcome_ad_content3),
            getString(R.string.welcome_ad_content4)
        )


        checkNoSaveNewFile()
    }

    /**
     * Reopens the editor only if a recorded unsaved new file still exists. Posting to the pager
     * runs the editor start on a later pass of the main thread's queue, not inside this call.
     */
    private fun checkNoSaveNewFile() {
        val path = norravio.android.markdown.utils.SPManager.getNoSaveNewFile()
        if (path != null && File(path).exists()) {
            findViewById<ViewPager>(R.id.viewPager).post(object : Runnable {
                override fun run() {
                    createNewMarkdownFile()
                }
            })
        }
    }

    /**
     * Click handler for the bottom bar, chosen by view id. The indexes 0 to 3 match the order of
     * fragments. Create is the only item here that the privacy prompt can block.
     */
    fun onClickNavigationItem(view: View) {
        when (view.id) {
            R.id.navigation_recent -> selectNavigationItem(0)
            R.id.navigation_norravio -> selectNavigationItem(1)
            R.id.navigation_local_files -> selectNavigationItem(2)
            R.id.navigation_settings -> selectNavigationItem(3)
            R.id.navigation_create -> {
                if (askPrivacy()) {
                    return
                }
                createNewMarkdownFile()
            }
        }
    }

    /**
     * There are three cases. With no stored path, a fresh timestamped file is made. With a stored
     * path whose file is gone, a fresh file is also made. With a stored path whose file exists,
     * that file is reused, so repeated taps reopen the same unsaved draft instead of adding files.
     */
    private fun createNewMarkdownFile() {
        var fileEntity: FileEntity? = null

        val path = norravio.android.markdown.utils.SPManager.getNoSaveNewFile()
        if (path != null) {
            val cacheFile = File(path)
            fileEntity = if (!cacheFile.exists()) {
                createNewFileEntity()
            } else {
                FileEntity(path)
            }
        }

        // Covers the null-path case, where the branch above never ran.
        fileEntity = fileEntity ?: createNewFileEntity()

        startActivity(
            MDEditorActivity.makeIntent(
                this,
                fileEntity,
                true
            )
        )
    }

    /**
     * `HH` is the 24-hour field, so the time 14:05:09 gives the time part 14-05-09. A file that
     * already exists under that name is kept, not recreated.
     */
    private fun createNewFileEntity(): FileEntity {
        val cacheFileName =
            DateFormatUtils.format(
                Date(),
                "yyyy-MM-dd_HH-mm-ss"
            ) + ".md"
        val cacheFile = FileUtil.getCacheFile(cacheFileName)
        if (!cacheFile.exists()) {
            cacheFile.createNewFile()
        }
        FileUtil.updateMediaStore(cacheFile, null)
        val path = cacheFile.path
        // Recording the path lets later create taps and checkNoSaveNewFile reuse this file while
        // it exists.
        norravio.android.markdown.utils.SPManager.putNoSaveNewFile(path)
        return FileEntity(cacheFile)
    }

    /**
     * Paints the old tab with its normal icon and colour and the new tab with its selected icon
     * and colour, then moves the pager. For example, tapping Settings while on Recent resets index
     * 0 to icon_clock, marks index 3 with icon_settings_selected and shows page 3. An equal index
     * returns at once, which ends the call back from onPageSelected.
     */
    private fun selectNavigationItem(newSelectedItem: Int) {
        if (newSelectedItem == currentSelectedItem) {
            return
        }

        val normalColor = ContextCompat.getColor(this, R.color.navigation_icon_normal)
        val selectedColor = ContextCompat.getColor(this, R.color.navigation_icon_selected)

        when (currentSelectedItem) {
            0 -> {
                findViewById<TextView>(R.id.navigation_recent_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_clock,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_recent_text).textColor = normalColor
            }

            1 -> {
                findViewById<TextView>(R.id.navigation_norravio_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_norravio,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_norravio_text).textColor = normalColor
            }

            2 -> {
                findViewById<TextView>(R.id.navigation_local_files_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_local,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_local_files_text).textColor = normalColor
            }

            3 -> {
                findViewById<TextView>(R.id.navigation_settings_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_settings,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_settings_text).textColor = normalColor
            }
        }

        when (newSelectedItem) {
            0 -> {
                findViewById<TextView>(R.id.navigation_recent_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_clock_selected,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_recent_text).textColor = selectedColor
            }

            1 -> {
                findViewById<TextView>(R.id.navigation_norravio_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_norravio_selected,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_norravio_text).textColor = selectedColor
            }

            2 -> {
                findViewById<TextView>(R.id.navigation_local_files_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_local_selected,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_local_files_text).textColor = selectedColor
            }

            3 -> {
                findViewById<TextView>(R.id.navigation_settings_text)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.icon_settings_selected,
                        0,
                        0
                    )
                findViewById<TextView>(R.id.navigation_settings_text).textColor = selectedColor
            }
        }

        // Setting currentItem fires onPageSelected, which calls this method again with the same
        // index before currentSelectedItem changes. That nested call repaints the same two tabs
        // and stores the index, so the result is unchanged. It also shows the privacy dialog if
        // the prompt is pending.
        findViewById<ViewPager>(R.id.viewPager).currentItem = newSelectedItem
        currentSelectedItem = newSelectedItem
    }

    // Back presses are handed to the currently shown fragment via the event bus
    override fun onBackPressed() {
        // Picks the fragment by the pager's current page, not by currentSelectedItem, and sends
        // its class simple name. super is not called, so this method itself never closes the
        // activity.
        val fragmentName =
            fragments[findViewById<ViewPager>(R.id.viewPager).currentItem].javaClass.simpleName
        EventBus.getDefault().post(BackPressedEvent(fragmentName))
    }

    /**
     * Serves the fragment instances held by the activity, by position. FragmentPagerAdapter asks
     * getItem only when it has no fragment for that position yet.
     */
    class MainFragmentsAdapter(
        fm: FragmentManager,
        private val fragments: Array<Fragment>
    ) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    /**
     * Signs in from a stored system account with no user input. The check runs off the main thread
     * and its result is applied in onPostExecute on the main thread. The activity is held weakly
     * so the task does not keep a destroyed activity alive.
     */
    private class QuickLoginTask(activity: MainActivity) :
        AsyncTask<Void?, Void?, Void?>() {

        private val mReference: WeakReference<MainActivity>
        private val mUserInfoRepository: UserInfoRepository
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes this write visible
         * there.
         */
        private var signedIn = false
        init {
            mReference = WeakReference(activity)
            mUserInfoRepository = UserInfoRepository.getInstance()
        }
        override fun doInBackground(vararg nothing: Void?): Void? {
            quickLogin()
            return null
        }

        private fun quickLogin() {
            // Nothing to do if the repository already holds a session. agree() still runs
            // afterwards.
            if (!mUserInfoRepository.needLogin()) {
                return
            }
            if (mReference.get() == null) {
                return
            }
            val info: AccountInfo? =
                NorravioAccountUtils.getNorravioAccountInfo(AccountManager.get(mReference.get()))
            // Signs in only when both the user name and the token are non-empty.
            if (!StringUtils.isEmpty(info?.userName) && !StringUtils.isEmpty(info?.authToken)) {
                mUserInfoRepository.saveUsernameAndToken(info?.userName, info?.authToken)
                mUserInfoRepository.saveBaseUrl(info?.serverPath)
                Injection.provideNorravioFilesRepository().updateApi()
                EasyTracker.getInstance().trackAutoSignInEvent()
                signedIn = true
            }
        }

        override fun onPostExecute(aVoid: Void?) {
            // Posted on the main thread, once the tabs are up, so they switch to the signed-in
            // state as after any other sign-in.
            if (signedIn) {
                EventBus.getDefault().post(LoginEvent(Activity.RESULT_OK))
            }
            // Runs whether or not sign-in happened, and only while the activity is still
            // referenced.
            mReference.get()?.agree()
        }
    }

    private val onPageChangeListener: ViewPager.SimpleOnPageChangeListener
            = object : ViewPager.SimpleOnPageChangeListener() {
        // Fires for swipes and for currentItem changes made by selectNavigationItem. A swipe while
        // the prompt is pending reopens the dialog.
        override fun onPageSelected(position: Int) {
            if (SPManager.isShowSplashPrivacy()) {
                showPrivacyDialog()
            }
            selectNavigationItem(position)
        }
    }

    /**
     * Page order sets the tab indexes used by selectNavigationItem and onClickNavigationItem. The
     * array is built when the activity is constructed, before onCreate hands it to the adapter.
     */
    private val fragments = arrayOf<Fragment>(
        RecentFilesFragment(),
        NorravioFragment(),
        FilesFragment(),
        SettingFragment()
    )

    companion object {
        // Tag the privacy dialog is shown under, and the one showPrivacyDialog uses to find it
        // again.
        private val FRAGMENT_TAG_PRIVACY_DIALOG = "fragment_tag_privacy_dialog"
    }
}
