package tsi.view;

import com.bralatix.sdk.i18n;

import tsi.grammar;

public class XRefLock extends XRefStatusToggleOp
{
    public XRefLock( grammar g, long center, long update_head, boolean on )
    {
        super( g, center, update_head, on );
        // Sets the same flag that the super constructor was already given.
        this.on = on;
    }

    @Override
    protected String getOperationName()
    {
        // Here on means locked: true gives "locks" and false gives "unlocks".
        return ( on ? i18n.core("locks") : i18n.core("unlocks") );
    }
}
