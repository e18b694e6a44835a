package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Attachment;

import java.util.Comparator;

class AttachNameComparator implements Comparator<Attachment>
{
    /*
     * Compares two Attachment objects by their filenames, case insensitively.
     */
    public int compare(Attachment a1, Attachment a2)
    {
        // Ignores case only. Names that differ just in case compare as equal, so sort order
        // between them is not fixed.
        return String.CASE_INSENSITIVE_ORDER.compare(a1.getFilename(), a2.getFilename());
    }
}
