/*
 * Robolectric tests of the markdown editor, covering opening, saving, auto-save, save-as, back
 * handling, the quick input bar, link handling and cloud locking and upload. Cloud tests first
 * call signIn: it starts NorravioStubServer on a free port, logs in over plain HTTP, stores the
 * base URL and token in UserInfoRepository, and loads the user's info before any file is opened.
 * The helpers http, serverText and serverMeta then read the server's copy to check what an upload
 * did. Uploads happen only when runUploadService takes the service intent the editor started and
 * runs its handler on the test thread. waitUntil pumps the main looper until a condition holds,
 * and every built activity is recorded so tearDown can destroy it.
 */
package norravio.android.markdown.ui.markdowneditor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.github.lzyzsd.jsbridge.BridgeWebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.service.UploadFilesService
import norravio.android.markdown.ui.resetAppState
import norravio.android.markdown.ui.savefile.SaveMDFileActivity
import norravio.android.markdown.utils.FileLockSP
import norravio.android.markdown.utils.FileUtil
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.util.JsonWrapper
import norraviostub.NorravioStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The editor through MDEditorActivity, its fragment and presenter. Robolectric's WebView runs no
 * JavaScript, so the page's side is played with BridgeWebView.dispatchFromPage (the page calling a
 * native handler) and getUnansweredCallsToPage (what native code asked of the page).
 */
@RunWith(RobolectricTestRunner::class)
class MDEditorTest {

    /**
     * A getter, so each use reads the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each activity built by editor() is added here so tearDown can take it down.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /**
     * Gives the server a fresh storage folder for each test; the folder is removed afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        resetAppState()
        // Each test starts with no stored lock time for the two cloud paths the lock tests use.
        listOf("/Free.md", "/Shared plan.md").forEach { FileLockSP.remove(it) }
    }

    @After
    fun tearDown() {
        // The fragment stays registered on the shared EventBus until its view is destroyed.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs after every test, including tests that never signed in.
        NorravioStubServer.stop()
    }

    // ---- the cloud: the server stand-in, signed in as one of its users ----

    private var port = 0

    /**
     * Sends a JSON request to the server on the loopback address at the current port and returns
     * the whole response body. An Authorization header is added only when a token is stored, so
     * the login request goes without one. A non-success status makes HttpURLConnection throw when
     * inputStream is read, which is why callers that poll for a file not yet uploaded wrap these
     * reads in runCatching.
     */
    private fun http(method: String, path: String, body: String? = null): String {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Content-Type", "application/json")
        UserInfoRepository.getInstance().run {
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization",
                    norravio.android.sdk.internal.HttpConfig.getAuthorization(username, machineName, token))
        }
        // doOutput must be set before the body is written.
        if (body != null) conn.run { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        return conn.inputStream.use { it.reader().readText() }
    }

    private fun signIn(user: String, password: String) {
        // Port 0 lets the server pick a free port; the port it returns is used in every later URL.
        port = NorravioStubServer.start(0, tmp.newFolder())
        // The login response carries the token that the app's requests then use.
        val login = http("POST", "/mcmd/loginV2", """{"userName":"$user","password":"$password","ticket":"t","randstr":"r"}""")
        UserInfoRepository.getInstance().saveBaseUrl("http://127.0.0.1:$port/")
        UserInfoRepository.getInstance().saveUsernameAndToken(user, JSONObject(login).getString("token"))
        // Called after the new base URL and token are saved, before the first API use.
        ApiManager.forceReleaseApis()
        // blockingFirst waits until the user info has arrived, so the editor opens with account
        // details in place.
        Injection.provideNorravioFilesRepository().fetchUserInfo().blockingFirst()
    }

    /** The server's text of [path] in the library [sandboxId]/[magic]. */
    private fun serverText(sandboxId: Long, magic: Long, path: String) = http("GET",
            "/mcmd/getFile?sndId=${sandboxId.toString(16)}&sndMagic=${magic.toString(16)}&path=" + java.net.URLEncoder.encode(path, "UTF-8"))

    /**
     * Library ids are sent in hex, so 1006 becomes "3ee". The path is form-encoded, so "/Shared
     * plan.md" becomes "%2FShared+plan.md".
     */
    private fun serverMeta(sandboxId: Long, magic: Long, path: String) = JSONObject(http("GET",
            "/mcmd/getMetaData?list=false&sndId=${sandboxId.toString(16)}&sndMagic=${magic.toString(16)}&path=" + java.net.URLEncoder.encode(path, "UTF-8")))

    /** A synced copy of a cloud file, as the cloud tab hands it to the editor. */
    private fun cloudFile(name: String, text: String, sandboxId: Long, magic: Long) =
            FileEntity(File(FileUtil.getNorravioCacheDir(), name).apply { writeText(text) }).apply {
                // The id and magic use the same hex form as the server queries, so the editor
                // addresses the same library the assertions read.
                isSynced = true
                this.sandboxId = sandboxId.toString(16)
                sandboxMagic = magic.toString(16)
                subPath = "/"
            }

    /** Runs the upload service on the next request the editor made of it. */
    private fun runUploadService(action: String) {
        // nextStartedService removes each intent it returns, so every call handles the next upload
        // request in order.
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedService; intent != null }
        assertEquals(action, intent!!.action)
        // Robolectric does not run started services on its own. The service is created by hand,
        // and its protected onHandleIntent is called by reflection, so the upload finishes on the
        // test thread.
        val service = Robolectric.buildService(UploadFilesService::class.java, intent).create().get()
        UploadFilesService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, intent)
    }

    // ---- the page's side and waiting ----

    private fun waitUntil(cond: () -> Boolean) {
        // The wait gives up after 10 seconds: check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass runs the main looper's posted work, then sleeps 5 ms so that background
            // threads can progress.
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    /**
     * Runs the block on a separate thread and blocks until its result is ready, keeping the
     * repository lookup off the test's main thread.
     */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    /**
     * NO_WRAP keeps the Base64 text on one line, so it fits inside the JSON string.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * For example, saveRequest("manual", "ab") gives {"source":"manual","data":"YWI="}.
     */
    private fun saveRequest(source: String, text: String) = """{"source":"$source","data":"${b64(text)}"}"""

    /** The page calls native [name] with [data]; returns a getter for the answer (null until answered). */
    private fun BridgeWebView.call(name: String, data: String = ""): () -> String? {
        // dispatchFromPage returns false when no handler is registered under that name, which the
        // assertion turns into a failure. The answer arrives later through the callback, so a
        // getter is returned rather than a value.
        var answer: String? = null
        assertTrue(dispatchFromPage(name, data) { answer = it })
        return { answer }
    }

    private fun BridgeWebView.answerOf(name: String, data: String = ""): String {
        val answer = call(name, data)
        waitUntil { answer() != null }
        return answer()!!
    }

    /**
     * Each entry holds the handler name at index 1 and the data at index 2. A save the editor
     * starts itself uses the source tag native:saveFile, which the tests echo back in saveRequest.
     */
    private fun BridgeWebView.askedToSave() = unansweredCallsToPage.any { it[1] == "saveFile" && it[2] == "native:saveFile" }

    // ---- opening ----

    private fun editor(intent: Intent): Activity {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // page load have begun when this returns.
        val controller = Robolectric.buildActivity(MDEditorActivity::class.java, intent).setup()
        controllers += controller
        return controller.get()
    }

    private fun openFile(entity: FileEntity, isNewFile: Boolean = false): Activity =
        editor(MDEditorActivity.makeIntent(app, entity, isNewFile))

    /** The editor's WebView once the file is read and the page loaded with its handlers. */
    private fun Activity.page(): BridgeWebView {
        val web = findViewById<BridgeWebView>(R.id.mWebView)
        // lastLoadedUrl is set only once the page is loaded, so this wait also covers reading the
        // file.
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        return web
    }

    private fun BridgeWebView.url(): Uri = Uri.parse(shadowOf(this).lastLoadedUrl)

    private fun localFile(name: String, text: String) = FileUtil.getCacheFile(name).apply { writeText(text) }

    @Test
    fun opensLocalFileInPreviewAndRecordsItInRecentFiles() {
        val file = localFile("notes.md", "# 笔记 Notes\nhello")
        val web = openFile(FileEntity(file)).page()

        // The load URL's query carries the page's state: file name, preview or creating mode, and
        // the theme.
        val url = web.url()
        assertEquals("notes.md", url.getQueryParameter("filename"))
        assertEquals("true", url.getQueryParameter("isPreview"))
        assertEquals("""{"theme":"light"}""", url.getQueryParameter("initialState"))
        val data = JSONObject(web.answerOf("readFile")).getString("data")
        // The page gets the text with a newline appended, even though the file has none.
        assertEquals("# 笔记 Notes\nhello\n", String(Base64.decode(data, Base64.DEFAULT)))

        var recent: FileEntity? = null
        // The recent-files entry is written in the background, so the lookup is polled.
        waitUntil { recent = offMain { RecentFilesRepository.getInstance().findRecentlyOpenedFile(file.absolutePath) }; recent != null }
        // the summary keeps the Chinese characters only
        assertEquals("笔记", recent!!.summary)
    }

    @Test
    fun newDraftOpensForEditingAndIsSavedAsSoonAsItChanges() {
        // Night mode selects the dark theme in the page's initial state.
        UserInfoRepository.getInstance().isNightMode = true
        val file = localFile("2026-01-01_10-00-00.md", "")
        val web = openFile(FileEntity(file), isNewFile = true).page()
        val url = web.url()
        assertEquals("true", url.getQueryParameter("isCreating"))
        assertNull(url.getQueryParameter("isPreview"))
        assertEquals("""{"theme":"dark"}""", url.getQueryParameter("initialState"))

        web.call("updateFileStatus", """{"status":"modified"}""")
        // Within one second of the modified status, the editor asks the page for its text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(web.askedToSave())
        val request = saveRequest("native:saveFile", "first words")
        // The save answer echoes the request, and the decoded text replaces the file's contents.
        assertEquals(request, web.answerOf("saveFile", request))
        assertEquals("first words", file.readText())
    }

    @Test
    fun autoSavesEvery30sOnlyWhileModified() {
        val file = localFile("auto.md", "a")
        val web = openFile(FileEntity(file)).page()
        // While the status is unchanged, 30 seconds pass without a save request.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertFalse(web.askedToSave())

        web.call("updateFileStatus", """{"status":"modified"}""")
        // After the modified status, nothing is asked at 29 seconds and a request comes at 30, so
        // the timer counts from that status.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertFalse(web.askedToSave())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(web.askedToSave())
        web.answerOf("saveFile", saveRequest("native:saveFile", "ab"))
        assertEquals("ab", file.readText())
    }

    @Test
    fun mdFromAnotherAppOpensAndManualSaveWritesItBackToItsUri() {
        val uri = Uri.parse("content://other.app.files/docs/shared.md")
        // The provider is registered under the URI's authority, and it serves shared.md from the
        // cache folder.
        Robolectric.setupContentProvider(OtherAppFiles::class.java, "other.app.files")
        val shared = File(app.cacheDir, "shared.md").apply { writeText("from the other app") }

        val web = editor(Intent(Intent.ACTION_EDIT, uri)).page()
        assertEquals("shared.md", web.url().getQueryParameter("filename"))
        val data = JSONObject(web.answerOf("readFile")).getString("data")
        assertEquals("from the other app\n", String(Base64.decode(data, Base64.DEFAULT)))

        val request = saveRequest("manual", "edited")
        assertEquals(request, web.answerOf("saveFile", request))
        assertEquals("edited", shared.readText())
        // A file behind a content URI is written back through the provider only, and no upload is
        // started.
        assertTrue(shadowOf(app).nextStartedService == null)
    }

    @Test
    fun saveToAReadOnlyFileOfAnotherAppIsReportedAsFailed() {
        Robolectric.setupContentProvider(ReadOnlyAppFiles::class.java, "read.only.files")
        File(app.cacheDir, "kept.md").writeText("theirs")
        val web = editor(Intent(Intent.ACTION_VIEW, Uri.parse("content://read.only.files/docs/kept.md"))).page()
        // The write fails because this provider throws for any mode other than "r". The page gets
        // SAVE_ERRORBEAN, a toast follows, and the file keeps its old text.
        assertEquals(MDEditorFragment.SAVE_ERRORBEAN, web.answerOf("saveFile", saveRequest("manual", "mine")))
        assertEquals(app.getString(R.string.file_save_failed), ShadowToast.getTextOfLatestToast())
        assertEquals("theirs", File(app.cacheDir, "kept.md").readText())
    }

    @Test
    fun unreadableFileFromAnotherAppToastsAndCloses() {
        // A file URI that cannot be read makes the editor toast and finish during setup.
        val activity = editor(Intent(Intent.ACTION_VIEW, Uri.parse("file:///no/such/dir/gone.md")))
        assertEquals(app.getString(R.string.file_open_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun previewToEditOfLocalFileJustSwitches() {
        val web = openFile(FileEntity(localFile("plain.md", "x"))).page()
        // Switching a local file to edit mode reloads the page without isPreview. There is no
        // cloud lock, so the lock info reports false.
        web.call("switchMode", """{"editorMode":"edit"}""")
        ShadowLooper.idleMainLooper()
        assertNull(web.url().getQueryParameter("isPreview"))
        assertEquals("plain.md", web.url().getQueryParameter("filename"))
        assertEquals("""{"isLocked":false}""", web.answerOf("getFileLockInfo"))
    }

    @Test
    fun saveAsChecksTheNameRenamesTheDraftAndCancelTellsThePage() {
        val draft = localFile("2026-01-02_09-00-00.md", "")
        val activity = openFile(FileEntity(draft), isNewFile = true)
        val web = activity.page()

        // cancelled: the page is told
        val cancelled = web.call("saveFile", saveRequest("manual", "text"))
        // A manual save of a new draft starts the save-as screen for a result.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val first = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result is answered to the page as the USER_CANCELED error rather than left
        // pending.
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_CANCELED, null)
        waitUntil { cancelled() != null }
        assertEquals("""{"error":{"code":"USER_CANCELED"}}""", cancelled())

        // saved under a checked name
        val request = saveRequest("manual", "meeting notes")
        val saved = web.call("saveFile", request)
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val second = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SaveMDFileActivity::class.java.name, second.intent.component!!.className)
        val saveAs = Robolectric.buildActivity(SaveMDFileActivity::class.java, second.intent).setup().get()
        val name = saveAs.findViewById<EditText>(R.id.fileName)
        // The proposed name is the draft's name without .md.
        assertEquals("2026-01-02_09-00-00", name.text.toString())
        val save = saveAs.findViewById<View>(R.id.end_action)
        // A name holding a slash is refused with a toast, and the screen stays open.
        name.setText("a/b")
        save.performClick()
        assertEquals(app.getString(R.string.module_file_rename_dialog_file_name_error), ShadowToast.getTextOfLatestToast())
        name.setText("Meeting")
        save.performClick()
        assertTrue(saveAs.isFinishing)
        val result = shadowOf(saveAs).resultIntent
        // Returning the save-as result to the editor completes the pending page call.
        shadowOf(activity).receiveResult(second.intent, shadowOf(saveAs).resultCode, result)
        waitUntil { saved() != null }

        assertEquals(request, saved())
        // The text is saved under the chosen name in the draft's folder, and the dated draft file
        // is removed.
        val renamed = File(draft.parent, "Meeting.md")
        assertEquals("meeting notes", renamed.readText())
        assertFalse(draft.exists())
    }

    @Test
    fun backClosesLocalFileAndAsksBeforeDiscardingAnUnsavedDraft() {
        val local = openFile(FileEntity(localFile("keep.md", "k")))
        // An unmodified local file closes on goBack without a dialog.
        local.page().call("goBack")
        assertTrue(local.isFinishing)

        val draft = localFile("2026-01-03_08-00-00.md", "")
        val activity = openFile(FileEntity(draft), isNewFile = true)
        activity.page()
        // Back on a new draft asks first. The positive button closes the editor and deletes the
        // draft.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.edit_finish_hint), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertFalse(draft.exists())
    }

    @Test
    fun quickInputBarInsertsSnippetsAndTogglesTheKeyboard() {
        val activity = openFile(FileEntity(localFile("quick.md", "")), isNewFile = true)
        val web = activity.page()
        val fragment = (activity as MDEditorActivity).supportFragmentManager.findFragmentById(R.id.contentFrame) as MDEditorFragment
        waitUntil { fragment.mAdapter != null }
        val adapter = fragment.mAdapter!!
        val snippets = app.resources.getStringArray(R.array.quick_input_chars)
        // The bar holds one item for each snippet plus one more at the end, which toggles the
        // keyboard.
        assertEquals(snippets.size + 1, adapter.data.size)
        // the keyboard shows the bar: its buttons share its width
        val root = fragment.requireView()
        // The bar is made visible by hand, and the root is measured again at its current size so
        // the bar has a width before its children are counted.
        activity.findViewById<View>(R.id.cvQuickInputBar).visibility = View.VISIBLE
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(root.left, root.top, root.right, root.bottom)
        val bar = activity.findViewById<RecyclerView>(R.id.quickInputRecyclerView)
        assertEquals(adapter.data.size, bar.childCount)
        // Each child gets an equal integer share of the bar's width, for example 100 px each when
        // 1000 px is split among 10 items.
        assertTrue((0 until bar.childCount).all { bar.getChildAt(it).width == bar.width / adapter.data.size })

        adapter.onItemClickListener!!.onItemClick(adapter, web, 0)
        ShadowLooper.idleMainLooper()
        // The first snippet reaches the page's doInsert handler URL-encoded.
        assertEquals(listOf("doInsert", "%23+"), web.unansweredCallsToPage.last().drop(1))

        val imm = shadowOf(app.getSystemService(InputMethodManager::class.java))
        val before = imm.isSoftInputVisible
        adapter.onItemClickListener!!.onItemClick(adapter, web, adapter.data.size - 1)
        // The last item flips the soft keyboard: shown becomes hidden, and hidden becomes shown.
        assertEquals(!before, imm.isSoftInputVisible)
    }

    @Test
    fun linksOpenOutsideAndLoadProgressHidesWhenReady() {
        val activity = openFile(FileEntity(localFile("links.md", "[a](https://example.org/a)")))
        val web = activity.page()
        val client = shadowOf(web).webViewClient
        // The editor's own page loads in the WebView; any other link is handed to an ACTION_VIEW
        // intent.
        assertFalse(client.shouldOverrideUrlLoading(web, shadowOf(web).lastLoadedUrl))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/a"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/a", started.dataString)
        // a page whose address merely holds the editor's address opens outside too
        val other = "https://example.org/?next=file:///android_asset/markdown-1.1.0/index.html"
        assertTrue(client.shouldOverrideUrlLoading(web, other))
        assertEquals(other, shadowOf(activity).nextStartedActivity.dataString)

        val bar = activity.findViewById<NumberProgressBar>(R.id.loadingProgressBar)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        // At full progress the bar is hidden within a second and the WebView is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.VISIBLE, web.visibility)
    }

    // ---- cloud documents (library 1006 of locked@example.com: /Free.md free, /Shared plan.md held by Colleague Cody) ----

    @Test
    fun manualSaveOfSyncedFileIsUploadedAndLocked() {
        signIn("locked@example.com", "locked-pass-1")
        val entity = cloudFile("Free.md", "# Free\n", 1006, 700006)
        val web = openFile(entity).page()
        val request = saveRequest("manual", "# Free\nmore\n")
        // A manual save of a synced file writes the local copy first and starts an upload.
        assertEquals(request, web.answerOf("saveFile", request))
        assertEquals("# Free\nmore\n", entity.file.readText())

        runUploadService(UploadFilesService.ACTION_UPLOAD_FILES_UNBACK)
        // The success toast comes after the upload. The server then holds the new text, with the
        // signed-in user's nickname in auxInfo as the lock holder.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.save_succeed) }
        assertEquals("# Free\nmore\n", serverText(1006, 700006, "/Free.md"))
        assertEquals("Locked Lou", serverMeta(1006, 700006, "/Free.md").getJSONObject("auxInfo").getString("nickName"))
    }

    @Test
    fun editingCloudFileTakesAFreeLockOrNamesItsHolder() {
        signIn("locked@example.com", "locked-pass-1")
        val free = openFile(cloudFile("Free.md", "# Free\n", 1006, 700006)).page()
        free.call("switchMode", """{"editorMode":"edit"}""")
        // Switching to edit mode takes the free lock: a nonzero lock time is stored locally, and
        // the server names the user as holder.
        waitUntil { free.url().getQueryParameter("isPreview") == null }
        assertTrue(FileLockSP.get("/Free.md", 0L) != 0L)
        assertEquals("Locked Lou", serverMeta(1006, 700006, "/Free.md").getJSONObject("auxInfo").getString("nickName"))

        val held = openFile(cloudFile("Shared plan.md", "x", 1006, 700006)).page()
        held.call("switchMode", """{"editorMode":"edit"}""")
        // When another user holds the lock, an alert names the holder, and the page stays in
        // preview.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).customTitleView as TextView
        assertEquals(app.getString(R.string.lock_tips_title, "Colleague Cody"), title.text.toString())
        assertEquals("true", held.url().getQueryParameter("isPreview"))
    }

    @Test
    fun lockConflictAfterUploadUploadsAConflictCopy() {
        signIn("locked@example.com", "locked-pass-1")
        val web = openFile(cloudFile("Shared plan.md", "# Shared plan\n", 1006, 700006)).page()
        web.call("saveFile", saveRequest("manual", "my version\n"))
        // The first upload meets the other user's lock.
        runUploadService(UploadFilesService.ACTION_UPLOAD_FILES_UNBACK)

        // FileBeingLocked: the editor renames its copy and saves and uploads it again
        runUploadService(UploadFilesService.ACTION_UPLOAD_FILES_UNBACK)
        // The copy's name is the original name, then the lock_conflict string, then the user's
        // nickname, then _Android.md. The server's original keeps the other user's text.
        val copy = "/Shared plan-" + app.getString(R.string.lock_conflict) + "-Locked Lou_Android.md"
        var text: String? = null
        waitUntil { text = runCatching { serverText(1006, 700006, copy) }.getOrNull(); text != null }
        assertEquals("my version\n", text)
        assertEquals("# Shared plan\n\nColleague is editing this.\n", serverText(1006, 700006, "/Shared plan.md"))
    }

    @Test
    fun backSavesAndUploadsAChangedCloudFileAndUnlocksAnUnchangedOne() {
        signIn("locked@example.com", "locked-pass-1")
        val entity = cloudFile("Free.md", "# Free\n", 1006, 700006)
        val unchanged = openFile(entity)
        val web = unchanged.page()
        web.call("switchMode", """{"editorMode":"edit"}""")
        // The lock is taken before leaving the page, so release can be checked afterwards.
        waitUntil { FileLockSP.get("/Free.md", 0L) != 0L }
        web.call("goBack")
        assertTrue(unchanged.isFinishing)
        // Leaving without changes releases the lock, which removes auxInfo from the server's
        // metadata.
        waitUntil { !serverMeta(1006, 700006, "/Free.md").has("auxInfo") }

        val changed = openFile(entity)
        val page = changed.page()
        page.call("updateFileStatus", """{"status":"modified"}""")
        changed.onBackPressed()
        // Back on a modified file asks the page for its text first. The editor finishes only after
        // that save is answered, and then starts the ACTION_UPLOAD_FILES action.
        assertTrue(page.askedToSave())
        page.call("saveFile", saveRequest("native:saveFile", "# Free\nlast words\n"))
        waitUntil { changed.isFinishing }
        assertEquals("# Free\nlast words\n", entity.file.readText())
        runUploadService(UploadFilesService.ACTION_UPLOAD_FILES)
        waitUntil { runCatching { serverText(1006, 700006, "/Free.md") }.getOrNull() == "# Free\nlast words\n" }
    }

    @Test
    fun saveAsIntoTheCloudFolderOfTheExternalRequestUploadsTheDraft() {
        signIn("plain@example.com", "plain-pass-1")
        val folder = NorravioPath(Sandbox().apply { setSandboxId(1001); setMagic(700001) }, "/notes").apply { displayPath = "/notes" }
        // The stored folder is the cloud folder that save-as offers, shown as /notes.
        UserInfoRepository.getInstance().saveFilePath(JsonWrapper.toJson(folder))
        val activity = openFile(FileEntity(localFile("2026-01-04_07-00-00.md", "")), isNewFile = true)
        val saved = activity.page().call("saveFile", saveRequest("manual", "to the cloud\n"))
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val saveAs = Robolectric.buildActivity(SaveMDFileActivity::class.java, request).setup().get()
        assertEquals("/notes", saveAs.findViewById<TextView>(R.id.filePath).text.toString())
        saveAs.findViewById<EditText>(R.id.fileName).setText("Cloud note")
        saveAs.findViewById<View>(R.id.end_action).performClick()
        shadowOf(activity).receiveResult(request, shadowOf(saveAs).resultCode, shadowOf(saveAs).resultIntent)
        waitUntil { saved() != null }
        // The editor reports RESULT_OK to whatever started it once the draft is saved.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        runUploadService(UploadFilesService.ACTION_UPLOAD_FILES_UNBACK)
        var text: String? = null
        waitUntil { text = runCatching { serverText(1001, 700001, "/notes/Cloud note.md") }.getOrNull(); text != null }
        assertEquals("to the cloud\n", text)
    }

    @Test
    fun relativeImagesOfCloudDocumentsAreFetchedAndServed() {
        signIn("plain@example.com", "plain-pass-1")
        val web = openFile(cloudFile("Welcome.md", "![p](./notes/picture.png)", 1001, 700001)).page()
        val client = shadowOf(web).webViewClient
        // A relative image request under the asset page is answered with the file fetched from the
        // document's library. The page itself returns null, so the WebView loads it normally.
        val image = client.shouldInterceptRequest(web, "file:///android_asset/markdown-1.1.0/image?relativePath=./notes/picture.png")
        assertEquals("not really a picture\n", image!!.data.reader().readText())
        assertNull(client.shouldInterceptRequest(web, "file:///android_asset/markdown-1.1.0/index.html"))
    }
}

/** Another app's files, opened as many providers do: with ParcelFileDescriptor.parseMode, where "w" keeps the old bytes. */
open class OtherAppFiles : android.content.ContentProvider() {
    /**
     * The URI's last segment names a file in the cache folder, opened in the mode parsed from the
     * requested string.
     */
    override fun openFile(uri: Uri, mode: String) = android.os.ParcelFileDescriptor.open(
            File(context!!.cacheDir, uri.lastPathSegment!!), android.os.ParcelFileDescriptor.parseMode(mode))
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Another app's files that it lets others read but not write. */
class ReadOnlyAppFiles : OtherAppFiles() {
    /**
     * Any mode other than "r" throws FileNotFoundException, which the editor reports as a failed
     * save.
     */
    override fun openFile(uri: Uri, mode: String) =
        if (mode == "r") super.openFile(uri, mode) else throw java.io.FileNotFoundException("read only")
}
