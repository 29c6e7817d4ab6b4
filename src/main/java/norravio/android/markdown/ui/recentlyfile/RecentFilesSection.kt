/*
 * Holds either a section header title or a FileEntity row for a sectioned list adapter, chosen by
 * which constructor is called.
 */
package norravio.android.markdown.ui.recentlyfile

import com.chad.library.adapter.base.entity.SectionEntity

import norravio.android.markdown.data.bean.FileEntity

class RecentFilesSection : SectionEntity<FileEntity> {
  constructor(isHeader: Boolean, header: String) : super(isHeader, header)

  constructor(fileEntity: FileEntity) : super(fileEntity)
}
