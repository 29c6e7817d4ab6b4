/*
 * Orders NorravioFile items by name through AlphanumComparator. Both arguments are
 * force-unwrapped, so a null item throws NullPointerException instead of sorting.
 */
package norravio.android.sdk.util.sort

import java.util.Comparator

import norravio.android.markdown.utils.sort.AlphanumComparator

import norravio.android.sdk.ui.norravio.NorravioFile

class NorravioFileComparator : Comparator<NorravioFile> {
    override fun compare(o1: NorravioFile?, o2: NorravioFile?): Int {
        return alphanumComparator.compare(o1!!.name, o2!!.name)
    }

    /**
     * 按照字母排序(alphabet)
     */
    private val alphanumComparator = AlphanumComparator()
}
