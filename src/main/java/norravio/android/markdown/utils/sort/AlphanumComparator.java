/*
 * Sorts strings so that digit runs compare by numeric value and all other runs compare through
 * PinyinComparator. compare walks both strings in step, taking the next chunk from each with
 * getChunk, and the first unequal pair of chunks decides the order. When every chunk pair ties,
 * total length breaks the tie, with the shorter string first.
 */
package norravio.android.markdown.utils.sort;

import java.util.Comparator;

public class AlphanumComparator implements Comparator<String> {
    private Comparator<String> mPinyinComparator = new PinyinComparator();

    /**
     * Returns the longest run starting at marker whose characters are all digits or all
     * non-digits, matching the first character. For example, "abc123" gives "abc" at marker 0 and
     * "123" at marker 3. The caller must advance its own marker by the returned length.
     */
    private String getChunk(String s, int slength, int marker) {
        StringBuilder builder = new StringBuilder();
        char c = s.charAt(marker);
        builder.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c)) {
                    break;
                }
                builder.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c)) {
                    break;
                }
                builder.append(c);
                marker++;
            }
        }
        return builder.toString();
    }

    @Override
    public int compare(String s1, String s2) {

        int thisMarker = 0;
        int thatMarker = 0;
        int l1 = s1.length();
        int l2 = s2.length();

        while (thisMarker < l1 && thatMarker < l2) {
            int result;
            String thisChunk = getChunk(s1, l1, thisMarker);
            thisMarker += thisChunk.length();
            String thatChunk = getChunk(s2, l2, thatMarker);
            thatMarker += thatChunk.length();
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                // Leading zeros are dropped so that a longer run means a larger number. For
                // example, "9" against "10" gives lengths 1 and 2 and returns -1 without comparing
                // any digits, while equal-length runs compare digit by digit.
                String thisStripped = trimLeadingZeros(thisChunk);
                String thatStripped = trimLeadingZeros(thatChunk);
                int thisLength = thisStripped.length();
                result = thisLength - thatStripped.length();
                if (result == 0) {
                    for (int i = 0; i < thisLength; i++) {
                        result = thisStripped.charAt(i) - thatStripped.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                    // Equal values with different zero padding fall back to raw chunk length, so
                    // "07" sorts before "007".
                    result = thisChunk.length() - thatChunk.length();
                }

            } else {
                result = mPinyinComparator.compare(thisChunk, thatChunk);
            }
            if (result != 0)
                return result;
        }

        return l1 - l2;
    }

    private String trimLeadingZeros(String s) {
        int length = s.length();
        if (length < 2) {
            return s;
        }
        int i = 0;
        while ((i < length - 1) && s.charAt(i) == '0') {
            i++;
        }
        if (i != 0) {
            return s.substring(i);
        }
        return s;
    }

    private boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

}
