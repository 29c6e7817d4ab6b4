/*
 * Hosts a Markdown editor page in a bridged WebView and connects it to a presenter that loads,
 * saves, locks and uploads files. The page is loaded with query parameters built from the file
 * name, theme and new-file flag. The page then calls named native handlers to read content, save,
 * report status, go back, query lock info, switch mode and get the language, while native code
 * calls the page's saveFile and doInsert handlers. A save from the page keeps its callback and
 * data in mFunction and mData until the presenter reports the outcome through
 * callbackH5SaveIsSuccess. A new file first goes through SaveMDFileActivity and is then saved
 * again under the returned entity, while timers, a keyboard listener and back handling drive
 * autosave, the quick-input bar and exit.
 */
package norravio.android.markdown.ui.markdowneditor

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daimajia.numberprogressbar.NumberProgressBar
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import norravio.android.markdown.BuildConfig
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseFragment
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.RenameEvent
import norravio.android.markdown.data.jsbean.ErrorBean
import norravio.android.markdown.data.jsbean.FileStatusBean
import norravio.android.markdown.data.jsbean.GetFileLockInfoCallbackSuccessResponse
import norravio.android.markdown.data.jsbean.LanguageH5Utils
import norravio.android.markdown.data.jsbean.SwitchModeOptions
import norravio.android.markdown.service.UploadFilesService
import norravio.android.markdown.ui.common.OKCancelDialogFragment
import norravio.android.markdown.ui.savefile.SaveMDFileActivity
import norravio.android.markdown.utils.EasyTracker
import norravio.android.markdown.utils.KeyboardUtil
import norravio.android.markdown.utils.SPManager
import norravio.android.markdown.utils.UiUtils
import norravio.android.sdk.exception.FatalException
import norravio.android.sdk.ui.feedback.SobotMainActivity
import norravio.android.sdk.util.JsonWrapper
import norravio.android.sdk.util.Preconditions
import norravio.android.sdk.util.StringUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the presenter's view, receives back presses from MDEditorActivity, and receives
 * RenameEvent through EventBus.
 */
class MDEditorFragment : BaseFragment<MDEditorContract.Presenter>(), MDEditorContract.View, MDEditorActivity.OnBackPressedListener {

    /**
     * Created only for new files; removeNewFile cancels it once the file has a name, and
     * onDestroyView cancels it otherwise.
     */
    private var mNewFileCountDownTimer: CountDownTimer? = null
    /**
     * Autosave timer built in onViewCreated, started in onResume and canceled in onPause, so it
     * runs only while the fragment is resumed.
     */
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Kept so onDestroyView can detach it from the activity's decor view, which outlives this
     * fragment's view.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var loadingWebAnim: ValueAnimator? = null
    /**
     * Stays true until SaveMDFileActivity returns a named entity. It decides whether the page
     * opens in edit or preview mode, whether isNeedRename opens the save screen, and what back
     * does.
     */
    private var isNewFile: Boolean = false
    /**
     * Assigned in showEditorUI; redirectUnLockedUI reads it, so an edit switch cannot come before
     * the page has been built.
     */
    private lateinit var baseUrl: String
    private lateinit var currentFileEntity: FileEntity
    /**
     * Last content the page passed to the saveFile handler. It is echoed to the page on success
     * and saved again by renameUpload and onBackPressed.
     */
    var mData: String? = null
    var alertLockDialog: AlertDialog? = null
    /**
     * Last status the page reported; only the value "modified" makes notifyEditorAutoSave ask the
     * page to save.
     */
    private var fileStatus: FileStatusBean? = null
    /**
     * Latches to true the first time the page reports "modified" and is never reset in this class.
     */
    var isChanged: Boolean = false
    /**
     * Set by onBackPressed and passed to later presenter saves, so those saves are known to happen
     * on the way out.
     */
    var isBack: Boolean = false
    /**
     * Callback of the page's pending saveFile call; answered once by callbackH5SaveIsSuccess and
     * then cleared.
     */
    var mFunction: CallBackFunction? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister call at the end of onDestroyView.
        EventBus.getDefault().register(this)
        // The presenter is built with this fragment as its view before onViewCreated uses
        // mPresenter.
        MDEditorPresenter(this)
        return inflater.inflate(R.layout.fragment_md_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webSettings = view.findViewById<BridgeWebView>(R.id.mWebView).settings
        // The editor page's script can then use web storage APIs, which WebView disables by
        // default.
        webSettings.domStorageEnabled = true

        view.findViewById<BridgeWebView>(R.id.mWebView).webViewClient = object : BridgeWebViewClient(view.findViewById<BridgeWebView>(R.id.mWebView)) {
            override fun onCustomShouldOverrideUrlLoading(url: String): Boolean {
                if (StringUtils.isEmpty(url)) {
                    return super.onCustomShouldOverrideUrlLoading(url)
                }
                // Any navigation other than the bundled editor page is handed to an external app,
                // and returning true keeps the WebView on the editor. startsWith() lets the editor
                // URL carry query parameters, but not another address that merely contains it.
                return if (!url.startsWith("file:///android_asset/markdown-1.1.0/index.html")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        UiUtils.showToast(R.string.not_found_activity)
                    }
                    true
                } else {
                    false
                }
            }

            // Both shouldInterceptRequest overloads ask the presenter for an image resolved
            // against the current file. A null answer leaves loading to the default client.
            override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
                if (url != null) {
                    val relativeImageResource = mPresenter.getRelativeImageResource(Uri.parse(url), currentFileEntity)
                    if (relativeImageResource != null) {
                        return relativeImageResource
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
                if (request != null) {
                    val uri = request.url
                    if (uri != null) {
                        val relativeImageResource = mPresenter.getRelativeImageResource(uri, currentFileEntity)
                        if (relativeImageResource != null) {
                            return relativeImageResource
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        view.findViewById<BridgeWebView>(R.id.mWebView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                Tracker.onProgressChanged(this, view, newProgress)
                // Page progress drives the loading bar animation, which reveals the WebView at
                // 100.
                loadingAnim(newProgress)
            }
        }

        val argument = arguments
        // The arguments come from newInstance, and the !! makes a missing entity fail here. The
        // entity must be set before any page request, because the request interceptors read it.
        currentFileEntity = argument!!.getParcelable(MDEditorActivity.EXTRA_FILE_ENTITY)!!
        isNewFile = argument.getBoolean(MDEditorActivity.EXTRA_IS_NEW_FILE)
        mPresenter.loadFile(currentFileEntity)

        // Its onTick asks the page to save only if the page has reported changes; the timer is not
        // started until onResume.
        mCountDownTimer = object : CountDownTimer(Long.MAX_VALUE, 30000) {

            override fun onTick(millisUntilFinished: Long) {
                notifyEditorAutoSave()
            }

            override fun onFinish() {

            }
        }

        if (isNewFile) {
            // Unlike the autosave timer, this one starts right away and is not paused in onPause;
            // only isResumed inside onTick gates it.
            mNewFileCountDownTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    // Not while the save-as screen covers the editor: a tick then would replace
                    // the page's pending manual save (mFunction/mData).
                    if (isNewFile && isResumed) {
                        notifyEditorAutoSave()
                    }
                }

                override fun onFinish() {

                }
            }
            mNewFileCountDownTimer!!.start()
        }

        view.findViewById<RecyclerView>(R.id.quickInputRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.quickInputRecyclerView).setHasFixedSize(true)
        // Runs after layout, so the RecyclerView's parent has a width when the adapter splits it
        // among the items.
        view.findViewById<CardView>(R.id.cvQuickInputBar).post {
            val menus = mutableListOf<BottomToolBarMenu>()
            val menuText = resources.getStringArray(R.array.quick_input_chars)
            val menuIcons = resources.obtainTypedArray(R.array.quick_input_chars_icon_res)
            // Takes the shorter of the two resource arrays, so a length mismatch cannot index past
            // either one.
            val length = Math.min(menuText.size, menuIcons.length())
            for (i in 0 until length) {
                val iconRes = menuIcons.getResourceId(i, 0)
                menus.add(BottomToolBarMenu(menuText[i], iconRes))
            }
            // The TypedArray must be recycled once its resource ids have been read.
            menuIcons.recycle()
            // The keyboard entry is always appended last, so the adapter never divides by an item
            // count of zero.
            menus.add(BottomToolBarMenu("keyboard", R.drawable.icon_keyboard))
            mAdapter = BottomToolBarAdapter(menus)
            view.findViewById<RecyclerView>(R.id.quickInputRecyclerView).adapter = mAdapter
            mAdapter?.setOnItemClickListener { adapter, view, i ->
                val item = adapter.data[i] as BottomToolBarMenu
                if (item.iconResources == R.drawable.icon_keyboard) {
                    KeyboardUtil.toggleSoftInput(view)
                } else {
                    inputText(item.content)
                }
            }
        }

        // The listener goes on the activity's decor view, so it is kept for removal in
        // onDestroyView.
        layoutListener = addSoftKeyboardListener(activity!!.window.decorView)
    }


    override fun onResume() {
        super.onResume()
        requireView().findViewById<BridgeWebView>(R.id.mWebView).onResume()
        // Restarting on each resume makes the autosave timer begin again from the start after
        // every pause.
        mCountDownTimer?.start()
    }

    override fun onPause() {
        // The timer is stopped before the WebView pauses, so no save request reaches a paused
        // page.
        mCountDownTimer?.cancel()
        requireView().findViewById<BridgeWebView>(R.id.mWebView).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        if (layoutListener != null) {
            activity!!.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
        mCountDownTimer?.cancel()
        mNewFileCountDownTimer?.cancel()
        loadingWebAnim?.cancel()
        loadingWebAnim = null
        // The WebView is destroyed before super.onDestroyView, while requireView still returns the
        // view.
        if (requireView().findViewById<BridgeWebView>(R.id.mWebView) != null) {
            requireView().findViewById<BridgeWebView>(R.id.mWebView).destroy()
        }
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_SAVE_FILE -> if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    currentFileEntity = data.getParcelableExtra(SaveMDFileActivity.EXTRA_SAVE_FILE)!!
                    // Step 1 is tracked for a new local file and step 2 for one the save screen
                    // marked as synced. Saves of already named files track steps 3 and 4 in the
                    // saveFile handler.
                    var step = 1
                    if (currentFileEntity.isSynced) {
                        step = 2
                    }
                    EasyTracker.getInstance().trackEditActiveEvent(step)
                    // The new file now exists: an external request (SplashActivity) gets RESULT_OK.
                    activity?.setResult(Activity.RESULT_OK)
                    renameUpload()
                } else {
                    // OK without data counts as a failed save; showSaveFailedUI also answers the
                    // page's pending callback.
                    showSaveFailedUI()
                }
            } else {
                // If the save screen is canceled, the page's pending save gets the error bean.
                callbackH5SaveIsSuccess(false)
            }
            else -> {
            }
        }
    }

    /**
     * Turns the new file into a named one by clearing the new-file state and its stored record. It
     * then saves the last page content under the entity now in currentFileEntity. If the page
     * never sent content, nothing is saved.
     */
    private fun renameUpload() {
        isNewFile = false
        removeNewFile()
        if (mData != null) {
            mPresenter.saveFile(currentFileEntity, mData!!)
        }
    }

    /**
     * Lays the quick-input icons out in one row, with every item given the same fixed width.
     */
    class BottomToolBarAdapter(menus: List<BottomToolBarMenu>) : BaseQuickAdapter<BottomToolBarMenu, BaseViewHolder>(R.layout.item_bottom_tool_bar, null) {
        private var mItemWidth = 0

        init {
            replaceData(menus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // The width is computed only for the first holder, from the parent's width. For
            // example, 1000 px shared by 11 items gives 90 px each with integer division.
            if (mItemWidth == 0) {
                mItemWidth = parent.width / data.size
            }
            return super.onCreateViewHolder(parent, viewType)
        }

        override fun convert(helper: BaseViewHolder, item: BottomToolBarMenu) {
            // Applied on every bind, so an updated mItemWidth reaches rebound items after
            // notifyDataSetChanged.
            helper.itemView.layoutParams = ViewGroup.LayoutParams(mItemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            helper.getView<ImageView>(R.id.ivMenuIcon).setImageResource(item.iconResources)
        }

        fun updateItemWidth(totalWidth: Int) {
            // The bar's new width is spread over all items. Then every row is rebound so the new
            // width takes effect.
            mItemWidth = totalWidth / data.size
            notifyDataSetChanged()
        }
    }

    var mAdapter: BottomToolBarAdapter? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (activity != null && mAdapter != null) {
            val windowManager = activity?.windowManager
            val dm = DisplayMetrics()
            windowManager?.defaultDisplay?.getMetrics(dm)
            // Screen width minus the bar's horizontal margins. For example, 1080 px with dp2px(8f)
            // equal to 24 gives 1032 px, or 93 px per item for 11 items.
            val newItemWidth = dm.widthPixels - UiUtils.dp2px(8f) * 2
            mAdapter?.updateItemWidth(newItemWidth)
        }
    }

    /**
     * Adds isPreview=true for preview mode; otherwise the URL is returned unchanged. If parsing
     * throws, the original URL is used, so the page still loads.
     */
    private fun urlChange(baseUrl: String, isPreview: Boolean): String {
        return try {
            val builder = Uri.parse(baseUrl).buildUpon()
            if (isPreview) {
                builder.appendQueryParameter(PARAMETER_IS_PREVIEW, "true")
            }
            builder.toString()
        } catch (e: Exception) {
            baseUrl
        }
    }

    /**
     * Builds the page URL, loads it and registers every native handler the page can call. loadUrl
     * only starts an asynchronous load, so the handlers registered below are in place before the
     * page's script runs.
     */
    override fun showEditorUI(fileContent: String) {
        val filename = currentFileEntity.name
        val parameters = HashMap<String, String>()

        val initState = HashMap<String, String>()
        initState[PARAMETER_INIT_STATE_THEME] = if (UserInfoRepository.getInstance().isNightMode) {
            PARAMETER_INIT_STATE_THEME_DARK
        } else {
            PARAMETER_INIT_STATE_THEME_LIGHT
        }

        parameters[PARAMETER_FILE_NAME] = filename
        parameters[PARAMETER_PLATFORM] = "true"
        // The theme map is serialized to JSON, for example {"theme":"dark"}, and then URL-encoded
        // by constructURL like every other value.
        parameters[PARAMETER_INIT_STATE] = Gson().toJson(initState)
        if (isNewFile) {
            parameters[PARAMETER_IS_NEW_FILE] = "true"
        }

        // Only the WEBDEBUG flavor with a stored web URL loads a remote page; every other build
        // uses the bundled asset.
        val baseH5Url = if (BuildConfig.FLAVOR == "WEBDEBUG" && !StringUtils.isEmpty(UserInfoRepository.getInstance().webURL)) {
            UserInfoRepository.getInstance().webURL
        } else {
            "file:///android_asset/markdown-1.1.0/index.html"
        }

        baseUrl = constructURL(baseH5Url, parameters)
        // Existing files open in preview mode and new files open directly for editing. The stored
        // baseUrl has no preview flag, so redirectUnLockedUI can reload it for editing.
        Tracker.loadUrl(requireView().findViewById<BridgeWebView>(R.id.mWebView), urlChange(baseUrl, !isNewFile))
        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("readFile", object : BridgeHandler {
            override fun handler(s: String, function: CallBackFunction) {
                // Always returns the content passed to this showEditorUI call, even after later
                // saves.
                function.onCallBack(fileContent)
            }
        })

        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("saveFile", object : BridgeHandler {
            // Holds the callback and content until the presenter reports back. A new file is
            // presumably routed through isNeedRename; steps 3 and 4 are tracked only for files
            // that already have a name.
            override fun handler(s: String, function: CallBackFunction) {
                mFunction = function
                Log.d("Zone", "saveing ===>mFunction:$mFunction data:$s")
                mData = s
                mPresenter.saveFile(currentFileEntity, s, isBack)
                if (!isNewFile) {
                    val step = if (currentFileEntity.isSynced) 4 else 3
                    EasyTracker.getInstance().trackEditActiveEvent(step)
                }
            }
        })

        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("updateFileStatus", object : BridgeHandler {
            override fun handler(s: String, function: CallBackFunction) {
                // Every report replaces fileStatus, but isChanged only ever moves from false to
                // true.
                fileStatus = Gson().fromJson(s, FileStatusBean::class.java)
                Log.d("Zone","file status ===>"+fileStatus?.status)
                if(!isChanged){
                    if(fileStatus?.status=="modified"){
                        isChanged = true
                    }
                }
            }
        })

        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("goBack", object : BridgeHandler {
            override fun handler(s: String, function: CallBackFunction) {
                // The page's back button takes the same path as the system back press.
                onBackPressed()
            }
        })

        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("getFileLockInfo", object : BridgeHandler {
            override fun handler(s: String, function: CallBackFunction) {
                val response = GetFileLockInfoCallbackSuccessResponse()
                // The presenter's lock check is wrapped in a response object and sent back to the
                // page as JSON.
                response.locked = mPresenter.checkIsLock(currentFileEntity)
                function.onCallBack(JsonWrapper.toJson(response))
            }
        })

        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("switchMode", object : BridgeHandler {
            override fun handler(s: String, function: CallBackFunction) {
                val switchModeOptions = JsonWrapper.fromJson(s, SwitchModeOptions::class.java)
                // Only a switch into edit mode is handled; a request for preview mode is ignored.
                if (switchModeOptions.isEditMode) {
                    clickEdit()
                }

            }
        })

        requireView().findViewById<BridgeWebView>(R.id.mWebView).registerHandler("language.get", object : BridgeHandler {
            override fun handler(s: String, function: CallBackFunction) {
                // When the fragment is detached the page gets no reply at all.
                if (context != null) {
                    function.onCallBack(LanguageH5Utils.getH5Language(context!!))
                }
            }
        })
    }

    override fun callbackH5SaveIsSuccess(isSuccess: Boolean) {
        // Posted to the WebView so the callback runs on its thread, even when the presenter
        // reports from elsewhere. Success echoes the saved content, and failure sends
        // SAVE_ERRORBEAN.
        requireView().findViewById<BridgeWebView>(R.id.mWebView).post {
            // 回调H5文件保存结果
            if (isSuccess) {
                Log.d("Zone","mFunction:$mFunction isSuccess:true")
                mFunction?.onCallBack(mData)
            } else {
                Log.d("Zone","mFunction:$mFunction isSuccess:false")
                mFunction?.onCallBack(SAVE_ERRORBEAN)
            }
            // Clearing the callback makes a second report find nothing to answer.
            mFunction = null
        }
    }

    /**
     * New and local files switch to edit at once. Synced files first have their lock checked
     * remotely by the presenter.
     */
    private fun clickEdit() {
        if (isNewFile) {
            redirectUnLockedUI()
        } else if (currentFileEntity.isSynced) {
            mPresenter.checkLockStateRemote(currentFileEntity)
        } else {
            redirectUnLockedUI()
        }
    }

    override fun redirectUnLockedUI() {
        // Reloads the page without the preview flag, so it opens in edit mode.
        Tracker.loadUrl(requireView().findViewById<BridgeWebView>(R.id.mWebView), urlChange(baseUrl, false))
    }

    override fun showFileLockedTips(nickName: String) {
        // The dialog is built on the first call and reused afterwards; its title text is set only
        // while it is being built.
        if (alertLockDialog == null) {
            val dialogTitleView = LayoutInflater.from(context).inflate(R.layout.item_dialog_title_view, null, false) as TextView
            dialogTitleView.text = getString(R.string.lock_tips_title, nickName)
            alertLockDialog = UiUtils.getAlert(context, R.string.canceled
                    , object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    Tracker.onClick(dialog, which)
                    dialog.dismiss()
                }
            }, R.string.contact_us_v2, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    Tracker.onClick(dialog, which)
                    dialog.dismiss()
                    // The second button closes the dialog and opens the feedback screen.
                    SobotMainActivity.startFeedback(activity)
                }
            }).setCustomTitle(dialogTitleView).create()
        }
        alertLockDialog?.show()
    }

    override fun showFileLoadFailedUI() {
        UiUtils.showToast(R.string.file_load_failed)
        // The file cannot be shown, so the editor activity closes after the toast.
        activity?.finish()
    }

    /**
     * For a new file, the save screen is opened and true tells the caller the save continues in
     * onActivityResult. Named files return false.
     */
    override fun isNeedRename(fileEntity: FileEntity): Boolean {
        if (isNewFile) {
            startActivityForResult(SaveMDFileActivity.makeIntent(activity!!, fileEntity), REQUEST_SAVE_FILE)
            return true
        }
        return false
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRenameEvent(event: RenameEvent) {
        if (context != null) {
            UploadFilesService.generateConflictFile(context!!, currentFileEntity)
            renameUpload()
        }
    }

    override fun showSaveFailedUI() {
        // Answers the page first, so its pending save callback is not left waiting behind the
        // toast.
        callbackH5SaveIsSuccess(false)
        UiUtils.showToast(R.string.file_save_failed)
    }

    /**
     * Animates the bar over 500 ms from its current value up to the new progress. For example,
     * moving from 30 to 80 animates through 30..80, while a report of 20 at 30 is ignored.
     */
    private fun loadingAnim(end: Int) {
        Log.e("Zone", "end=>$end")
        if (requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar) == null) {
            return
        }
        if (requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).progress >= end) {
            return
        }
        // After the bar has hidden itself at 100, later progress reports are ignored.
        if (requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).visibility == View.GONE) {
            return
        }
        if (loadingWebAnim != null) {
            // A running animation is canceled so only one animation drives the bar.
            loadingWebAnim!!.cancel()
        }
        loadingWebAnim = ValueAnimator.ofInt(requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).progress, end)
        loadingWebAnim!!.addUpdateListener { animation ->
            requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).progress = animation.animatedValue as Int
            // Reaching 100 hides the bar, resets it to 0 and shows the WebView.
            if (requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).progress == 100) {
                requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
                requireView().findViewById<NumberProgressBar>(R.id.loadingProgressBar).progress = 0
                val webView = requireView().findViewById<BridgeWebView>(R.id.mWebView)
                webView?.visibility = View.VISIBLE
            }
        }
        loadingWebAnim!!.duration = 500
        loadingWebAnim!!.start()
    }

    private fun notifyEditorAutoSave() {
        // A null status or any value other than "modified" means no save is requested.
        val isModified = fileStatus?.status=="modified"
        if (isModified) {
            Log.d("Zone","notifyEditorAutoSave ===>isModified: $isModified")
            // Calls the page's saveFile handler with the payload "native:saveFile" and ignores its
            // direct reply.
            requireView().findViewById<BridgeWebView>(R.id.mWebView).callHandler("saveFile", "native:saveFile", object : CallBackFunction {
                override fun onCallBack(data: String) {}
            })
        }
    }

    internal fun inputText(text: String) {
        // The text is URL-encoded as UTF-8 before it is sent. For example, "# " becomes "%23+",
        // since URLEncoder encodes a space as '+'.
        requireView().findViewById<BridgeWebView>(R.id.mWebView).callHandler("doInsert", URLEncoder.encode(text, "UTF-8"), object : CallBackFunction {
            override fun onCallBack(data: String) {}
        })
    }

    /**
     * Treats the soft keyboard as open when the window area hidden below the visible frame is
     * taller than a quarter of that frame's bottom. The quick-input bar is shown only then, and
     * only while the WebView is focusable.
     */
    private fun addSoftKeyboardListener(rootView: View): ViewTreeObserver.OnGlobalLayoutListener {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = rootView.rootView.height
            val keyHeight = screenHeight - rect.bottom
            // For example, a root 2000 px tall with a visible bottom of 1200 gives 800 > 300, so
            // the keyboard counts as open.
            val isOpen = keyHeight > rect.bottom / 4
            if (requireView().findViewById<BridgeWebView>(R.id.mWebView).isFocusable && isOpen) {
                requireView().findViewById<CardView>(R.id.cvQuickInputBar).visibility = View.VISIBLE
            } else {
                requireView().findViewById<CardView>(R.id.cvQuickInputBar).visibility = View.GONE
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        return listener
    }

    override fun backFileUpload() {
        // Uploads the current file to its sandbox and sub path, then closes the editor.
        UploadFilesService.uploadFile(listOf<FileEntity>(currentFileEntity), currentFileEntity.sandboxId, currentFileEntity.sandboxMagic
                ,currentFileEntity.subPath)
        activity?.finish()
    }

    override fun unBackFileUpload(hasToast: Boolean) {
        // Local files are never uploaded; the hasToast flag is passed through to the upload
        // service.
        if(currentFileEntity.isSynced){
            UploadFilesService.uploadFileUnBack(hasToast,currentFileEntity,currentFileEntity.sandboxId,
                    currentFileEntity.sandboxMagic,currentFileEntity.subPath)
        }

    }

    /**
     * A local file that already exists just closes. A new local file asks whether to discard it. A
     * synced file either closes after unlocking, when it was never changed, or saves first.
     */
    override fun onBackPressed() {
        val isModified = fileStatus?.status=="modified"
        if (currentFileEntity.isSynced || isNewFile) {
            if(!currentFileEntity.isSynced&&isNewFile){
                showSaveReminderDialog()
            }else{
                if(isChanged){
                    isBack = true
                    // When the page shows no unsaved changes but content was captured, that
                    // content is saved again with isBack set. For example, isChanged true, status
                    // "saved" and mData "x" lead to saveFile(entity, "x", true). Otherwise the
                    // page is asked to save.
                    if(!isModified&&mData!=null){
                        mPresenter.saveFile(currentFileEntity, mData!!, isBack)
                    }else{
                        notifyEditorAutoSave()
                    }
                }else{
                    // The lock on the remote path is released before closing an unchanged synced
                    // file.
                    MDEditorPresenter.unlockIfHaveLock(currentFileEntity.sandboxId,
                            currentFileEntity.sandboxMagic,currentFileEntity.netAbsolutePath)
                    activity?.finish()
                }
            }
        }else{
            activity?.finish()
        }
    }

    private fun showSaveReminderDialog() {
        // Only the positive button has a listener here; confirming discards the new file and
        // closes the editor.
        val fragment: OKCancelDialogFragment = OKCancelDialogFragment.newInstance(
                getString(R.string.title_save_hint), getString(R.string.edit_finish_hint), getString(R.string.ok), getString(R.string.canceled))
                .setPositiveButtonListener(object :DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        Tracker.onClick(dialog, which)
                        // A new file is removed from disk and from the recent files list, and its
                        // timer and stored record are cleared.
                        if(isNewFile){
                            removeNewFile()
                            currentFileEntity.file.delete()
                            RecentFilesRepository.getInstance().removeRecentlyOpenedFile(currentFileEntity)
                        }
                        activity?.finish()
                    }

                })
        fragment.show(fragmentManager!!, FRAGMENT_TAG_GO_BACK_DIALOG)
    }

    /**
     * Stops the one-second new-file timer and removes the stored record of the unsaved new file.
     */
    private fun removeNewFile() {
        if (mNewFileCountDownTimer != null) {
            mNewFileCountDownTimer!!.cancel()
        }
        SPManager.removeNoSaveNewFile()
    }

    /**
     * Appends every entry as an encoded key=value pair followed by '&', then drops the final '&'.
     * For example, filename "a b.md" with isAndroid "true" gives
     * base?filename=a+b.md&isAndroid=true, in the map's iteration order. An empty map fails the
     * precondition.
     */
    private fun constructURL(baseUrl: String, parameters: Map<String, String>?): String {
        Preconditions.checkNotNull(parameters)
        Preconditions.checkArgument(!parameters!!.isEmpty())
        val builder = StringBuilder()
        builder.append(baseUrl)
        builder.append('?')
        try {
            for (key in parameters.keys) {
                val encodeKey = URLEncoder.encode(key, "UTF-8")
                val encodeValue = URLEncoder.encode(parameters[key], "UTF-8")
                builder.append(encodeKey)
                        .append('=')
                        .append(encodeValue)
                        .append('&')
            }
        } catch (e: UnsupportedEncodingException) {
            // impossible
            throw FatalException(e)
        }

        // The map is non-empty, so the last character is always a trailing '&'.
        builder.deleteCharAt(builder.length - 1)
        return builder.toString()
    }

    companion object {
        /**
         * Names and values of the query parameters that showEditorUI and urlChange put on the page
         * URL.
         */
        private const val PARAMETER_FILE_NAME = "filename"
        private const val PARAMETER_PLATFORM = "isAndroid"
        private const val PARAMETER_INIT_STATE = "initialState"
        private const val PARAMETER_IS_NEW_FILE = "isCreating"
        private const val PARAMETER_IS_PREVIEW = "isPreview"
        private const val PARAMETER_INIT_STATE_THEME = "theme"
        private const val PARAMETER_INIT_STATE_THEME_DARK = "dark"
        private const val PARAMETER_INIT_STATE_THEME_LIGHT = "light"
        private const val REQUEST_SAVE_FILE = 0x01
        private const val FRAGMENT_TAG_GO_BACK_DIALOG = "fragment_tag_go_back_dialog"
        /**
         * JSON sent to the page's pending save callback whenever a save fails or the save screen
         * is canceled.
         */
        val SAVE_ERRORBEAN = JsonWrapper.toJson(ErrorBean.USER_CANCELED)

        /**
         * Packs the file entity and new-file flag under the keys that onViewCreated reads back.
         */
        fun newInstance(fileEntity: FileEntity, isNewFile: Boolean): MDEditorFragment {
            val argument = Bundle()
            argument.putParcelable(MDEditorActivity.EXTRA_FILE_ENTITY, fileEntity)
            argument.putBoolean(MDEditorActivity.EXTRA_IS_NEW_FILE, isNewFile)
            val mdEditorFragment = MDEditorFragment()
            mdEditorFragment.arguments = argument
            return mdEditorFragment
        }
    }
}
