/*
 * Describes a reference that renames a page name. The new name is the one PageNameOperation_
 * holds. The old name is read from the underlying operation, which must be an XRefNameRename.
 */
package tsi.sdk;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.RenamePageName;
import com.bralatix.sdk.TractionUrlGenerator;

import tsi.view.XRefNameRename;

public final class RenamePageName_ extends PageNameOperation_ implements RenamePageName {

    public RenamePageName_(final Reference_ ref) {
        super(ref);
    }

    @Override
    public PageName getNewName() {
        return getName();
    }

    @Override
    public PageName getOldName() {
        // The cast fails with a ClassCastException if op() returns any other operation type.
        return ((XRefNameRename)op()).getOldName();
    }

    @Override
    public String getDisplayName() {
        // Same rename text as getDisplayHtml, differing only in the last argument, false here and
        // true there.
        return getRenameDisplay(getOldName(), getNewName(), false);
    }

    @Override
    public String getDisplayHtml() {
        return getRenameDisplay(getOldName(), getNewName(), true);
    }

    @Override
    public String getAction() {
        return "rename";
    }

    @Override
    public String getPortletURL(final TractionUrlGenerator urlgen) {
        return getName().getHistoryUrl(urlgen);
    }

    @Override
    public ReferenceTypeCode getTypeCode() {
        return ReferenceTypeCode.PAGENAME_RENAMES;
    }
}
