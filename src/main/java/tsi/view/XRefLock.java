/*
 * Labels a lock toggle as "locks" when on is true and "unlocks" otherwise; it extends the plain
 * status toggle, without the exact-version permission check.
 */
package tsi.view;

import com.bralatix.sdk.i18n;

import tsi.AbstractGrammar;
import tsi.entry;

public class XRefLock extends XRefStatusToggleOp
{
    public XRefLock( AbstractGrammar<?> g, long center, long update_head, entry centerMsg, boolean on )
    {
        super( g, center, update_head, centerMsg, on );
    }

    @Override
    protected String getOperationName()
    {
        return ( on ? i18n.core("locks") : i18n.core("unlocks") );
    }
}
