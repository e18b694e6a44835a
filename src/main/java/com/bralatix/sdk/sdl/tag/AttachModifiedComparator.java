package com.bralatix.sdk.sdl.tag;

import java.util.Comparator;
import java.util.Date;

class AttachModifiedComparator implements Comparator<AttachData>
{
    /*
     * Compares two AttachData objects by the last modified dates of their Attachments.
     */
    public int compare(AttachData ad1, AttachData ad2)
    {
        Date d1 = ad1.attachment.getLastModified();
        Date d2 = ad2.attachment.getLastModified();
        // Newest first. A null last-modified date throws.
        return d2.compareTo(d1); // Always want reverse sort
    }
}
