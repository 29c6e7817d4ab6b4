/*
 * Compares strings one char at a time, ordering differing Chinese characters by the first Hanyu
 * Pinyin reading that pinyin4j returns. A pair with identical readings lets the scan continue. If
 * either char has no reading, raw char values decide. If every compared pair ties, the shorter
 * string sorts first.
 */
package norravio.android.markdown.utils.sort;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        int i = 0;
        for (;; i++) {
            if (i >= lhs.length() || i >= rhs.length()) break;
            char lch = lhs.charAt(i);
            char rch = rhs.charAt(i);

            if (Character.isSupplementaryCodePoint(lch) || Character.isSupplementaryCodePoint(rch))
                i++;
            if (lch == rch) continue;

            if (Character.isSupplementaryCodePoint(lch) || Character.isSupplementaryCodePoint(rch))
                return lch - rch;
            String lpy = pinyin(lch);
            String rpy = pinyin(rch);
            if (null == lpy || null == rpy) {
                return lch - rch;
            } else if (!lpy.equals(rpy)) {
                return lpy.compareTo(rpy);
            }
        }
        return lhs.length() - rhs.length();
    }

    private String pinyin(char ch) {
        String[] pys = PinyinHelper.toHanyuPinyinStringArray(ch);
        if (null == pys) return null;
        return pys[0];
    }
}
