/*
 * Binds each remote entry into an item_file row. It picks a folder, markdown or unknown icon,
 * disables and greys rows for non-markdown files, and switches the time and size views and the
 * name's centring by whether the entry is a file.
 */
package norravio.android.markdown.ui.norravio

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import norravio.android.markdown.R
import norravio.android.markdown.data.bean.MyNorravioFile

class NorravioFilesAdapter : BaseQuickAdapter<MyNorravioFile, BaseViewHolder>(R.layout.item_file,null) {
  override fun convert(helper: BaseViewHolder, item: MyNorravioFile) {
    helper.setText(R.id.fileName, item.name)
    var unknownFile = false
    var iconId = R.drawable.icon_folder
    if (!item.isDirectory) {
      // The match is exact and includes the dot: ".md" gets the markdown icon, while ".txt" or
      // ".MD" falls to unknown. Directories keep the folder icon whatever their suffix.
      if (".md" != item.suffix) {
        iconId = R.drawable.unknown
        unknownFile = true
      } else {
        iconId = R.drawable.ic_md_file
      }
    }
    helper.setImageResource(R.id.fileIcon, iconId)
    // Non-markdown files are shown disabled and greyed out
    if (unknownFile) {
      // Both branches set the enabled state and colour because rows are recycled and would
      // otherwise keep an earlier item's look.
      helper.itemView.isEnabled = false
      helper.setTextColor(R.id.fileName, ContextCompat.getColor(helper.itemView.context, android.R.color.tertiary_text_dark))
    } else {
      helper.itemView.isEnabled = true
      helper.setTextColor(R.id.fileName, ContextCompat.getColor(helper.itemView.context, android.R.color.primary_text_light))
    }
    val textView = helper.getView<TextView>(R.id.fileName)
    val layoutParams = textView.layoutParams as RelativeLayout.LayoutParams

    // Files pass true to setGone for the time and size views, fill them and drop centring. Other
    // entries pass false and centre the name. Both branches reassign layoutParams so the rule
    // change takes effect on a recycled row.
    if (item.isFile) {
      helper.setGone(R.id.fileUpdateTime, true).setGone(R.id.fileSize, true)
      helper.setText(R.id.fileUpdateTime, item.updateTime).setText(R.id.fileSize, item.fileSize)
      layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
      textView.layoutParams = layoutParams
    } else {
      helper.setGone(R.id.fileUpdateTime, false).setGone(R.id.fileSize, false)
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
      textView.layoutParams = layoutParams
    }
  }
}
