/*
 * Describes a page name being added to a reference: the added name is the one PageNameOperation_
 * holds, and the display name comes from it.
 */
package tsi.sdk;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.ReferenceTypeCode;

public final class AddPageName_
    extends PageNameOperation_
    implements AddPageName {

    public AddPageName_(final Reference_ ref) {
        super(ref);
    }

    @Override
    public PageName getNameAdded() {
        return getName();
    }

    @Override
    public String getDisplayName() {
        return getNameAdded().getDisplayName();
    }

    @Override
    public String getAction() {
        // Fixed action text; pairs with the PAGENAME_ADDS type code below.
        return "add";
    }

    @Override
    public ReferenceTypeCode getTypeCode() {
        return ReferenceTypeCode.PAGENAME_ADDS;
    }

}
