/*
 * Reference-type atom for split-XML journals. Every constructor is private, so only code inside
 * this class can create instances. The verb, the new flag and the display properties go straight
 * to ReferenceType_.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.ReferenceTypeCode;

import tsi.sdk.ReferenceType_;

public final class SplitXmlReferenceType extends ReferenceType_ {


    private SplitXmlReferenceType() {}

    private SplitXmlReferenceType(String verb, boolean isNew, DisplayProperties display) {
        super(verb, isNew, display);
    }

    private SplitXmlReferenceType(String verb, boolean isNew) {
        super(verb, isNew);
    }


    public int getType() {
        return 0;
    }

    public ReferenceTypeCode getCode() {
        return null;
    }

    protected int pid() {
        return 0;
    }

    public long getUniqueId() {
        return 0;
    }
}
