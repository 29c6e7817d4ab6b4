/*
 * Binds each NorravioFile to one ns_item_file row, showing only its name in the fileName text
 * view.
 */
package norravio.android.sdk.ui.norravio

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import norravio.android.sdk.R

class NSNorravioFilesAdapter : BaseQuickAdapter<NorravioFile, BaseViewHolder>(R.layout.ns_item_file, null) {
  override fun convert(helper: BaseViewHolder, item: NorravioFile) {
    helper.setText(R.id.fileName, item.name)
  }
}
