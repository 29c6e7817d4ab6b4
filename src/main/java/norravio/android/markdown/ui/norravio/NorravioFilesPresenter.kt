/*
 * Runs a cloud file browser: at the root it lists the user's sandboxes, inside a sandbox it lists
 * one folder, and it downloads a chosen file into a local cache before handing it to the view for
 * editing. Each listing cancels the one before it through `listing`, switches to the UI scheduler,
 * toggles the refresh indicator and maps the results into ordered MyNorravioFile lists. All
 * subscriptions go into one CompositeDisposable that unsubscribe clears. Download progress from
 * the io thread reaches the view through a Handler. Both listing methods do nothing until
 * needLogin returns false.
 */
package norravio.android.markdown.ui.norravio

import android.content.Intent
import android.os.Handler
import android.text.TextUtils

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.Collections

import norravio.android.markdown.App
import norravio.android.markdown.R
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.bean.MyNorravioFile
import norravio.android.markdown.service.UploadFilesService
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.NumberUtils
import norravio.android.markdown.utils.NorravioFileUtils
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.markdown.utils.sort.MyNorravioFileComparator
import norravio.android.sdk.download.DownloadProgressListener
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.util.MetadataUtils
import norravio.android.sdk.util.SandboxUtils
import norravio.android.sdk.ui.welcome.WelcomeActivity
import norravio.android.sdk.util.StringUtils

class NorravioFilesPresenter(
        private val mView: NorravioContract.View,
        private val filesRepository: NorravioFilesRepository,
        private val userInfoRepository: UserInfoRepository
) : NorravioContract.Presenter {
    /**
     * Emptied by clear rather than dispose in unsubscribe, so it still accepts new subscriptions
     * after the view resubscribes.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Bound to the looper of the thread that builds the presenter; checkoutFile posts view updates
     * to it from the io thread.
     */
    private val handler = Handler()

    // The listing in flight: a newer one cancels it, so a late answer never replaces the folder shown.
    private var listing: Disposable? = null


    init {
        // The view gets its presenter here, so the view has to exist before this presenter is
        // built.
        mView.setPresenter(this)
    }

    override fun subscribe() {
    }

    override fun unsubscribe() {
        compositeDisposable.clear()
    }

    override fun loadMainDirectories() {
        // Returns without any feedback when login is needed; showLogin is what prompts the user.
        if (userInfoRepository.needLogin()) return
        listing?.dispose()
        // doFinally also runs on dispose, so when a newer listing cancels this one the spinner is
        // hidden first and the new subscription shows it again.
        compositeDisposable.add(
                filesRepository.fetchUserInfo()
                        .map { it.sandboxes }
                        .observeOn(SchedulerProvider.ui())
                        .doOnSubscribe { mView.showRefreshing() }
                        .doFinally { mView.hideRefreshing() }
                        .map { sourceSandboxList ->
                            return@map sandboxListToNorravioFiles(sourceSandboxList)
                        }
                        .subscribe(
                                { mView.showFiles(it) },
                                {
                                    mView.handleLoadFilesError(it)
                                    it.printStackTrace()
                                }).also { listing = it }
        )
    }

    /**
     * Example: sandboxes named "B", "" and "A" give the own-folder label first, then B and A in
     * comparator order. If several sandboxes have empty names, only the last of them appears,
     * because `first` is overwritten and none of them is added to the list.
     */
    private fun sandboxListToNorravioFiles(sandboxes: List<Sandbox>): List<MyNorravioFile> {
        val list = mutableListOf<MyNorravioFile>()
        var first: MyNorravioFile? = null
        for (sandbox in sandboxes) {
            val file = MyNorravioFile.buildWithSandbox(sandbox)
            if (TextUtils.isEmpty(sandbox.name)) {
                // The unnamed sandbox is the user's own folder and goes to the top
                file.name = App.context.getString(R.string.my_norravio_folder)
                first = file
                continue
            }
            list.add(file)
        }
        // Keep the first entry in place and sort the rest
        Collections.sort(list, MyNorravioFileComparator())
        // Inserted after sorting, so the comparator can never move the own folder away from index
        // 0.
        first?.let { list.add(0, it) }
        return list
    }


    /**
     * True for any directory, or for a file whose display name FileUtil accepts as markdown.
     */
    private fun matches(metadata: Metadata): Boolean {
        return MetadataUtils.isDirectory(metadata) ||
                MetadataUtils.isFile(metadata) && FileUtil.isMarkdownFile(MetadataUtils.getDisplayName(metadata))
    }

    /**
     * Sorts entries into three buckets. Only folders and markdown files are sorted; everything
     * else keeps the server's order. Example: b.md, docs/, x.png, a.md, with the .md names as
     * markdown, gives docs/, then the two .md files in comparator order, then x.png.
     */
    private fun metadataListToNorravioFiles(metadatas: List<Metadata>, sandbox: Sandbox): List<MyNorravioFile> {
        val criteria = MyNorravioFileComparator()
        val folders = mutableListOf<MyNorravioFile>()
        val fileList = mutableListOf<MyNorravioFile>()
        val rawFileList = mutableListOf<MyNorravioFile>()

        metadatas.forEach {
            val file = MyNorravioFile.buildWithMetadata(sandbox, it)
            when {
                file.isDirectory -> folders.add(file)
                matches(it) -> fileList.add(file)
                else -> rawFileList.add(file)
            }
        }
        Collections.sort(folders, criteria)
        Collections.sort(fileList, criteria)

        // Folders first, then markdown files, then everything else
        folders.addAll(fileList)
        // The folders list is reused as the result, so no new list is allocated.
        folders.addAll(rawFileList)
        return folders
    }


    override fun loadFiles(norravioFile: MyNorravioFile) {
        if (userInfoRepository.needLogin()) return
        when {
            // The root entry has no folder of its own to list, so it falls back to the sandbox
            // list, which runs its own login check and cancellation.
            NorravioFileUtils.isRootNorravioDirectory(norravioFile) -> loadMainDirectories()
            else -> {
                listing?.dispose()
                compositeDisposable.add(
                        filesRepository.listDirectories(norravioFile.sandbox, norravioFile.absolutePath)
                                .observeOn(SchedulerProvider.ui())
                                .doOnSubscribe { mView.showRefreshing() }
                                .doFinally { mView.hideRefreshing() }
                                .map { list ->
                                    return@map metadataListToNorravioFiles(list, norravioFile.sandbox)
                                }
                                .subscribe(
                                        { mView.showFiles(it) },
                                        { mView.handleLoadFilesError(it) }
                                ).also { listing = it }
                )
            }
        }

    }

    /**
     * The returned Disposable lets the caller cancel one download. It is also tracked in
     * compositeDisposable, so unsubscribe cancels it too.
     */
    override fun checkoutFile(norravioFile: MyNorravioFile): Disposable {
        // A null cache file throws here, before the stream exists, so the error callback below
        // never sees this failure.
        val cacheFile: File = FileUtil.getUniqueCacheFile(norravioFile)!!

        val fileEntity = FileEntity(cacheFile)


        val disposable = Flowable.just(fileEntity)
                .subscribeOn(SchedulerProvider.io())
                .doOnNext {
                    fileEntity.isSynced = true
                    fileEntity.sandboxId = SandboxUtils.encodeSandboxId(norravioFile.sandbox)
                    fileEntity.sandboxMagic = SandboxUtils.encodeMagic(norravioFile.sandbox)
                    // Parent folder of the file. Example: "/notes/a.md" with name "a.md" loses
                    // "/a.md" and gives "/notes"; "/a.md" gives "", which becomes "/".
                    fileEntity.subPath = norravioFile.absolutePath.removeSuffix(File.separator + norravioFile.name)
                            .let {
                                if (StringUtils.isEmpty(it)) {
                                    File.separator
                                } else {
                                    it
                                }
                            }
                    // With no metadata this stores the text "null", which stays unless fileSync
                    // below returns a result.
                    fileEntity.version = norravioFile.metadata?.version.toString()
                    // A file that is still uploading is not downloaded; the exception ends the
                    // stream and only a toast is shown.
                    if (UploadFilesService.uploadAbsolutePathList.contains(fileEntity.netAbsolutePath)) {
                        throw UploadingException()
                    }

                    filesRepository.downloadFile(norravioFile, cacheFile, object : DownloadProgressListener {
                        override fun update(bytesRead: Long, contentLength: Long) {
                            // This callback can run off the main thread, so the percentage is
                            // posted through the handler instead of touching the view directly.
                            val percent = NumberUtils.getPercent(bytesRead, contentLength)
                            handler.post {
                                mView.showDownloadProgress(percent.toInt())
                            }

                        }
                    })

                    // When the sync call returns nothing, the version from the listing metadata is
                    // kept.
                    filesRepository.fileSync(fileEntity.sandboxId, fileEntity.sandboxMagic,
                            norravioFile.absolutePath)?.let {
                        fileEntity.version = it.version.toString()
                        fileEntity.auxInfo = it.auxInfo
                    }
                    // Posts from one thread run in order, so this hide runs after every progress
                    // update posted above.
                    handler.post {
                        mView.hideDownloadProgress()
                    }
                }
                .observeOn(SchedulerProvider.ui())
                .subscribe(
                        { mView.editMarkdownFile(it) },
                        {
                            if (it is UploadingException) {
                                mView.toastUploading()
                            } else {
                                it.printStackTrace()
                                // Hidden directly here because the posted hide is skipped when the
                                // stream fails.
                                mView.hideDownloadProgress()
                                mView.handleDownloadError(it)
                            }
                        }
                )

        compositeDisposable.add(disposable)
        return disposable
    }

    /**
     * A marker type that lets the error callback tell an ongoing upload apart from a real download
     * failure.
     */
    class UploadingException : IllegalStateException()

    override fun saveUserInfo(data: Intent?) {
        /**
         * A null result Intent saves nothing; otherwise the credentials are stored and the
         * repository's API is refreshed.
         */
        if (data != null) {
            val username = data.getStringExtra(WelcomeActivity.EXTRA_USERNAME)
            val authToken = data.getStringExtra(WelcomeActivity.EXTRA_TOKEN)
            userInfoRepository.saveUsernameAndToken(username, authToken)
            updateApi()
        }
    }

    override fun updateApi() {
        filesRepository.updateApi()
    }

    override fun showLogin() {
        // The login screen opens only when credentials are missing, so calling this while logged
        // in does nothing.
        if (userInfoRepository.needLogin()) {
            mView.showLogin()
        }
    }


}
