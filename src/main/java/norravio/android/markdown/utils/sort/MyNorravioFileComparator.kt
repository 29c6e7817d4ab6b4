/*
 * Orders MyNorravioFile values by name through AlphanumComparator; a null on either side throws
 * instead of sorting.
 */
package norravio.android.markdown.utils.sort

import java.util.Comparator

import norravio.android.markdown.data.bean.MyNorravioFile

class MyNorravioFileComparator : Comparator<MyNorravioFile> {

    private val alphanumComparator = AlphanumComparator()

    override fun compare(o1: MyNorravioFile?, o2: MyNorravioFile?): Int {
        return alphanumComparator.compare(o1!!.name, o2!!.name)
    }
}
