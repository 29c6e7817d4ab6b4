/*
 * Binds local file entries to list rows and tracks a multi-selection. In normal mode a row shows a
 * more-operations button, reported as a child click, and tapping the row opens the file in the
 * editor. In any other mode the row shows a checkbox bound to checkedItems. setMode switches
 * modes, clears the selection and redraws, and each selection change reports the new count to the
 * listener.
 */
package norravio.android.markdown.ui.files

import androidx.appcompat.widget.AppCompatCheckBox

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import norravio.android.markdown.R
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.TimeUtils

import org.apache.commons.io.FileUtils

class FilesAdapter : BaseQuickAdapter<FileEntity, BaseViewHolder>(R.layout.item_local_markdown_file, null) {

    private var mChoiceMode = FilesContract.View.MODE_NORMAL
    private val checkedItems = ArrayList<FileEntity>()
    /**
     * Declared lateinit, and setItemChecked and toggleSelectAllItems call it, so
     * setCheckedItemsChangeListener must be called before any check change or they throw.
     */
    private lateinit var listener: CheckedItemsChangeListener

    private fun setCheckedItems(checkedItems: ArrayList<FileEntity>) {
        this.checkedItems.clear()
        this.checkedItems.addAll(checkedItems)
    }

    override fun convert(helper: BaseViewHolder, item: FileEntity) {

        helper.setText(R.id.fileName, item.name)
                .setImageResource(R.id.fileIcon, if (item.isDirectory) R.drawable.icon_folder else R.drawable.ic_md_file)
                .setText(R.id.fileModifiedDate, TimeUtils.getReadableDate(item.file.lastModified()))
                .setText(R.id.fileSize, FileUtils.byteCountToDisplaySize(item.file.length()))
                .setText(R.id.file_directory, item.file.absolutePath)
        if (mChoiceMode == FilesContract.View.MODE_NORMAL) {
            helper.setVisible(R.id.image_file_info_more_operations, true)
            helper.setVisible(R.id.check_file_info_betah_operation, false)
            helper.addOnClickListener(R.id.image_file_info_more_operations)

            helper.itemView.setOnClickListener {
                mContext.startActivity(MDEditorActivity.makeIntent(mContext, item, false))
            }

        } else {
            helper.setVisible(R.id.image_file_info_more_operations, false)
            helper.setVisible(R.id.check_file_info_betah_operation, true)

            val checkBox = helper.getView<AppCompatCheckBox>(R.id.check_file_info_betah_operation)
            // Rows are recycled, so the old listener is detached before the checked state is
            // restored; otherwise setting isChecked would fire the previous row's listener.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = checkedItems.contains(item)
            checkBox.setOnCheckedChangeListener { compoundButton, isChecked ->
                setItemChecked(item, isChecked)
            }
            // Updates the set directly, then the isChecked change fires the listener above, whose
            // setItemChecked finds nothing left to change and only reports the count.
            helper.itemView.setOnClickListener {
                if (checkedItems.contains(item)) {
                    checkedItems.remove(item)
                    checkBox.isChecked = false
                } else {
                    checkedItems.add(item)
                    checkBox.isChecked = true
                }

            }


        }

    }

    /**
     * Adds or removes at most once, so repeated calls leave no duplicates, and it always reports
     * the count even when nothing changed.
     */
    fun setItemChecked(fileEntity: FileEntity, isChecked: Boolean) {
        if (isChecked) {
            if (!checkedItems.contains(fileEntity)) {
                checkedItems.add(fileEntity)
            }
        } else {
            if (checkedItems.contains(fileEntity)) {
                checkedItems.remove(fileEntity)
            }
        }

        listener.onCheckedItemsChange(checkedItems.size)
    }

    /**
     * Setting the same mode keeps the current selection; a real switch drops it and rebinds every
     * row.
     */
    fun setMode(mode: Int) {
        if (mChoiceMode == mode)
            return
        mChoiceMode = mode
        checkedItems.clear()
        notifyDataSetChanged()
    }

    fun getMode(): Int {
        return mChoiceMode
    }

    /**
     * Returns a copy, so callers can iterate it while the selection keeps changing.
     */
    val checkedData: ArrayList<FileEntity>
        get() = ArrayList(checkedItems)

    /**
     * Selecting all goes through setItemChecked, so the listener fires once per row: with 3 rows
     * it reports 1, 2, 3.
     */
    fun toggleSelectAllItems(isSelect: Boolean) {
        if (isSelect) {
            mData.forEach {
                setItemChecked(it, true)
            }
        } else {
            checkedItems.clear()
            listener.onCheckedItemsChange(0)
        }
        notifyDataSetChanged()
    }

    fun setCheckedItemsChangeListener(listener: CheckedItemsChangeListener) {
        this.listener = listener
    }

    interface CheckedItemsChangeListener {
        fun onCheckedItemsChange(checkedItemsCount: Int)
    }


}
