/*
 * Wraps NorravioApi calls as RxJava Flowables for the presenter. The Flowable from getUserInfoV2
 * is kept and handed to every caller, and permission lookups are built on top of it. Directory
 * listings are fetched page by page with blocking calls inside Flowable.create, so they run on
 * whatever scheduler subscribes.
 */
package norravio.android.sdk.ui.norravio

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

import norravio.android.sdk.api.NorravioApi
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.model.UserInfo
import norravio.android.sdk.util.MetadataUtils
import norravio.android.sdk.util.SandboxUtils

class NSNorravioFilesRepository(var norravioApi: NorravioApi) {

  /**
   * This holds the Flowable, not its result, so whether a later subscription repeats the request
   * depends on the Flowable that the api returns.
   */
  private var cachedUserInfo: Flowable<UserInfo>? = null

  fun fetchUserInfo(): Flowable<UserInfo> {
    if (cachedUserInfo == null) {
      cachedUserInfo = norravioApi.getUserInfoV2()
    }
    return cachedUserInfo!!
  }

  fun fetchPermission(sandbox: Sandbox, path: String): Flowable<Int> {
    return fetchUserInfo()
        .flatMap { userInfo ->
          Flowable.fromIterable(userInfo.sandboxes)
        }
        .filter {
          it.sandboxId == sandbox.sandboxId
        }
        .map {
          it.pathPerms.forEach {
            if (it.path == path) {
              return@map it.permission
            }
          }
          return@map sandbox.permission
        }
        .onErrorReturn {
          sandbox.permission
        }
  }

  fun listDirectories(sandbox: Sandbox, path: String): Flowable<List<Metadata>> {
    return Flowable.create({
      try {
        it.onNext(listDirectoriesSync(sandbox, path))
        it.onComplete()
      } catch (e: Exception) {
        it.onError(e)
      }
    }, BackpressureStrategy.LATEST)
  }

  private fun listDirectoriesSync(sandbox: Sandbox, path: String): List<Metadata> {
    var etag: String? = null
    var lastDisplayName: String? = null
    val metadatas = ArrayList<Metadata>()

    // Each page request sends the etag and the display name of the last entry on the previous
    // page. A null body makes the loop condition throw, and listDirectories reports that through
    // onError.
    do {
      val metadataList = norravioApi.getMetadataList(
          SandboxUtils.encodeSandboxId(sandbox),
          SandboxUtils.encodeMagic(sandbox),
          path, etag, lastDisplayName
      ).execute().body()

      if (metadataList != null) {
        etag = metadataList.etag

        val contents = metadataList.contents
        if (contents != null && !contents.isEmpty()) {
          lastDisplayName = MetadataUtils.getDisplayName(contents[contents.size - 1])
          metadatas.addAll(contents)
        }
      }
    } while (metadataList!!.isTruncated && lastDisplayName != null)

    return metadatas
  }
}
