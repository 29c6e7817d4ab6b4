package norravio.android.markdown.ui.recentlyfile

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import org.apache.commons.io.FileUtils

import norravio.android.markdown.R
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.utils.TimeUtils

class RecentFilesAdapter : BaseSectionQuickAdapter<RecentFilesSection, BaseViewHolder>(
    R.layout.item_recent_file,
    R.layout.item_recent_file_header,
    null) {

    override fun convertHead(helper: BaseViewHolder, item: RecentFilesSection) {
        helper.setText(R.id.tv_recent_file_header, item.header)
    }

    override fun convert(helper: BaseViewHolder, item: RecentFilesSection) {
        val fileEntity: FileEntity = item.t
        val name = fileEntity.name
        // For a synced file, "/" is added only when subPath lacks one, e.g. subPath "docs" and
        // name "a.md" give sandboxName + "docs/a.md". Other files show their absolute path.
        val path = if (fileEntity.isSynced) {
            if (fileEntity.subPath.endsWith("/")) {
                "${fileEntity.sandboxName}${fileEntity.subPath}${fileEntity.file.name}"
            } else {
                "${fileEntity.sandboxName}${fileEntity.subPath}/${fileEntity.file.name}"
            }
        } else {
            fileEntity.file.absolutePath
        }
        // Only the ".md" extension is removed, e.g. "x.mdown.md" becomes "x.mdown".
        helper.setText(R.id.tv_file_name, name.removeSuffix(".md"))
            .setText(R.id.tv_file_modify_time,
                TimeUtils.getReadableDate(fileEntity.file.lastModified())
            )
            .setText(R.id.tv_file_size,
                FileUtils.byteCountToDisplaySize(fileEntity.file.length())
            )
            .setText(R.id.tv_file_preview_content, fileEntity.summary)
            .setVisible(R.id.iv_synced, fileEntity.isSynced)
            .setText(R.id.tv_file_path, path)
    }
}
