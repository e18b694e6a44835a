/*
 * Describes a reference that removes a page name. The removed name, its display text and the
 * history link all come from the name that PageNameOperation_ holds for the reference.
 */
package tsi.sdk;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.TractionUrlGenerator;

public final class RemovePageName_ extends PageNameOperation_ implements RemovePageName {

    public RemovePageName_(final Reference_ ref) {
        super(ref);
    }

    @Override
    public PageName getNameRemoved() {
        return getName();
    }

    @Override
    public String getDisplayName() {
        return getNameRemoved().getDisplayName();
    }

    @Override
    public String getAction() {
        return "remove";
    }

    @Override
    public String getPortletURL(final TractionUrlGenerator urlgen) {
        // Links to the history of the removed name rather than to a live page.
        return getName().getHistoryUrl(urlgen);
    }

    @Override
    public ReferenceTypeCode getTypeCode() {
        return ReferenceTypeCode.PAGENAME_REMOVES;
    }
}
