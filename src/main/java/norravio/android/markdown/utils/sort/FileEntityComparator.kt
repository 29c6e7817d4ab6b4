/*
 * Orders FileEntity values by name through AlphanumComparator; a null on either side throws
 * instead of sorting.
 */
package norravio.android.markdown.utils.sort

import java.util.Comparator

import norravio.android.markdown.data.bean.FileEntity

class FileEntityComparator : Comparator<FileEntity> {

    private val alphanumComparator = AlphanumComparator()

    override fun compare(o1: FileEntity?, o2: FileEntity?): Int {
        return alphanumComparator.compare(o1!!.name, o2!!.name)
    }
}
