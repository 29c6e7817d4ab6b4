/*
 * Drives UploadFilesService against the cloud server started for each test. Each test signs in an
 * account, builds local files or cached copies of cloud files, and calls one of the service's
 * static upload entry points. handleStarted then takes the intent that call queued and runs
 * onHandleIntent on a freshly created service, so most of the upload finishes on the test thread.
 * Outcomes are read from the server's folder listing, from the foreground and result
 * notifications, and from the events collected off EventBus. setUp starts the server before
 * registering with EventBus, and tearDown undoes both in reverse order.
 */
package norravio.android.markdown.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.io.File
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackUpFailEvent
import norravio.android.markdown.data.event.RenameEvent
import norravio.android.markdown.ui.files.waitUntil
import norravio.android.markdown.ui.norravio.signInAtServer
import norravio.android.markdown.ui.norravio.startCloud
import norravio.android.markdown.ui.norravio.stopCloud
import norravio.android.markdown.utils.FileLockSP
import norravio.android.markdown.utils.FileUtil
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.util.SandboxUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The upload service against the server stand-in; each started intent is handled the way the IntentService would. */
@RunWith(RobolectricTestRunner::class)
class UploadFilesServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Any>()
    /**
     * A getter rather than a stored value, so each use asks Injection again instead of keeping the
     * instance obtained when the test object was built.
     */
    private val repository get() = Injection.provideNorravioFilesRepository()

    /**
     * EventBus picks a handler by its parameter type, so each event kind needs its own overload;
     * they are only called between register in setUp and unregister in tearDown.
     */
    @Subscribe fun on(e: SyncCompletedEvent) { events.add(e) }
    @Subscribe fun on(e: BackUpFailEvent) { events.add(e) }
    @Subscribe fun on(e: RenameEvent) { events.add(e) }

    @Before
    fun setUp() {
        startCloud()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        stopCloud()
    }

    /** Runs the intent the companion just started through a created service; returns the service. */
    private fun handleStarted(): UploadFilesService {
        // Robolectric records started services without running them; this takes the next recorded
        // intent off that list, so each upload call is paired with one handleStarted.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(UploadFilesService::class.java, intent).create().get()
        // onHandleIntent is protected, hence the reflective call; it runs synchronously here, and
        // waitUntil covers work that it hands to other threads or to the main looper.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, intent))
        return service
    }

    private fun signIn(user: String, password: String): Sandbox {
        signInAtServer(user, password)
        // Picks the account's sandbox whose name is null or empty; first throws if the server
        // lists none.
        return repository.fetchUserInfo().blockingFirst().sandboxes.first { it.name.isNullOrEmpty() }
    }

    /** A copy of a cloud file, as the cloud tab keeps it in the cache. */
    private fun synced(own: Sandbox, name: String, text: String) =
            FileEntity(File(FileUtil.getNorravioCacheDir(), "oldhash/$name").apply { parentFile!!.mkdirs(); writeText(text) }).apply {
                // These fields mark the file as a synced copy at the sandbox root with version
                // "1"; the file itself sits under an "oldhash" folder in the cloud cache, which
                // the second test expects to be gone after upload.
                isSynced = true
                sandboxId = SandboxUtils.encodeSandboxId(own)
                sandboxMagic = SandboxUtils.encodeMagic(own)
                subPath = "/"
                version = "1"
            }

    /**
     * Maps the listing to plain paths, so assertions compare strings such as "/notes/one.md".
     */
    private fun listed(own: Sandbox, dir: String) = repository.listDirectoriesSync(
            SandboxUtils.encodeSandboxId(own), SandboxUtils.encodeMagic(own), dir).map { it.path }

    /**
     * The upload's outcome is read from the notification posted under id 2, which is separate from
     * the foreground progress notification the service shows.
     */
    private fun result(): Notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(2)

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun uploadsLocalFilesIntoTheChosenFolderWithProgressAndResult() {
        val own = signIn("plain@example.com", "plain-pass-1")
        // Each file contains "# " followed by its own name, so none is empty.
        val files = listOf("one.md", "two.md").map { FileEntity(File(app.filesDir, it).apply { writeText("# $it") }) }
        UploadFilesService.uploadFile(files, NorravioPath(own, "/notes"))
        val service = handleStarted()

        // containsAll rather than equality, because the folder may already hold other entries on
        // the server.
        assertTrue(listed(own, "/notes").containsAll(listOf("/notes/one.md", "/notes/two.md")))
        val progress = shadowOf(service).lastForegroundNotification
        // While it works, the service shows the backup-in-progress text in its foreground
        // notification; the result notification checked next carries the success text instead.
        assertEquals(app.getString(R.string.module_upload_file_service_backup), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(progress.smallIcon)
        assertEquals(app.getString(R.string.module_upload_file_service_backup_succeed), text(result()))
        // Exactly one SyncCompletedEvent, and neither a failure nor a rename event.
        assertEquals(listOf(SyncCompletedEvent::class.java), events.map { it.javaClass })
    }

    @Test
    fun syncedCopyMovesToTheCacheOfItsNewVersion() {
        val own = signIn("plain@example.com", "plain-pass-1")
        val entity = synced(own, "Welcome.md", "# Welcome\n\nedited\n")
        UploadFilesService.uploadFile(listOf(entity), entity.sandboxId, entity.sandboxMagic, "/")
        assertTrue(UploadFilesService.uploadAbsolutePathList.contains("/Welcome.md"))
        handleStarted()

        val meta = repository.fileSync(entity.sandboxId, entity.sandboxMagic, "/Welcome.md")!!
        // The cache folder is now keyed by the hash the server reports for the new version, and
        // the file there holds the uploaded text.
        assertEquals("# Welcome\n\nedited\n", File(FileUtil.getNorravioCacheDir(), "${meta.hash}/Welcome.md").readText())
        assertFalse(File(FileUtil.getNorravioCacheDir(), "oldhash").exists())
        assertTrue(UploadFilesService.uploadAbsolutePathList.isEmpty())
    }

    @Test
    fun uploadAfterAnEditorSaveTakesTheLock() {
        val own = signIn("plain@example.com", "plain-pass-1")
        val entity = synced(own, "Welcome.md", "# Welcome\n\nsaved\n")
        // true marks an upload after an editor save; success shows up as the save toast and as a
        // nonzero time stored for the path in FileLockSP, where 0 is the default meaning nothing
        // was recorded.
        UploadFilesService.uploadFileUnBack(true, entity, entity.sandboxId, entity.sandboxMagic, "/")
        handleStarted()

        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.save_succeed) }
        waitUntil { FileLockSP.get("/Welcome.md", 0L) != 0L }
    }

    @Test
    fun fileLockedBySomeoneElseBecomesAConflictCopy() {
        // The server reports this account's file as locked by another user, so the upload is
        // written beside it under a conflict name made of the base name, the lock_conflict string
        // and the lock holder's details.
        val own = signIn("locked@example.com", "locked-pass-1")
        val entity = synced(own, "Shared plan.md", "# Shared plan\n\nmine\n")
        UploadFilesService.uploadFile(listOf(entity), entity.sandboxId, entity.sandboxMagic, "/")
        handleStarted()
        assertTrue(listed(own, "/").contains("/Shared plan-${app.getString(R.string.lock_conflict)}-Locked Lou_Android.md"))
        // A conflict copy still counts as a successful backup.
        assertEquals(app.getString(R.string.module_upload_file_service_backup_succeed), text(result()))

        // after an editor save, the editor is told to make the copy
        UploadFilesService.uploadFileUnBack(false, synced(own, "Shared plan.md", "again"), entity.sandboxId, entity.sandboxMagic, "/")
        // With false, the service does not write the copy itself; it posts a RenameEvent for the
        // editor, which may arrive after onHandleIntent returns.
        handleStarted()
        waitUntil { events.any { it is RenameEvent } }
    }

    @Test
    fun quotaErrorIsReportedAndTheFileKeptLocally() {
        val own = signIn("full@example.com", "full-pass-1")
        val entity = synced(own, "Large.md", "x".repeat(8192))
        UploadFilesService.uploadFile(listOf(entity), entity.sandboxId, entity.sandboxMagic, "/")
        handleStarted()

        // The failure text is the hint formatted with a count of 1, followed directly by the
        // reason that storage is exhausted, with no separator between them.
        assertEquals(app.getString(R.string.module_upload_file_service_backup_failed_hint, 1) +
                app.getString(R.string.upload_failed_storage_exhausted), text(result()))
        // The local copy survives the failure under the cache file for its name.
        assertTrue(FileUtil.getCacheFile("Large.md").exists())
        // The failure event comes first, and the sync still completes afterwards.
        assertEquals(listOf(BackUpFailEvent::class.java, SyncCompletedEvent::class.java), events.map { it.javaClass })
    }
}
