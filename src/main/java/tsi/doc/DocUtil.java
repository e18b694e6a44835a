package tsi.doc;

/**
 * Some utilities for the doc stuff, mostly just general java
 * utils.
 *
 */
public class DocUtil {

    /**
     * Inserts before the first occurrence of the marker; if the marker is absent the text is
     * appended at the end instead.
     */
    public static String insertBefore(String src, String insert, String before, boolean matchCase) {

        int i;
        if (matchCase) {
            i = src.indexOf(before);
        } else {
            // Both sides are lowercased so the index found in the lowered copy lines up with the
            // original, assuming lowercasing keeps lengths.
            i = src.toLowerCase().indexOf(before.toLowerCase());
        }
        if (i == -1) {
            return src + insert;
        } else {
            return src.substring(0,i) + insert + src.substring(i);
        }
    }
}
