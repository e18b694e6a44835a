/*
 * Labels a hide-or-show toggle as "hides" when on is true and "shows" otherwise, inheriting the
 * exact-version permission check.
 */
package tsi.view;

import com.bralatix.sdk.i18n;

import tsi.AbstractGrammar;
import tsi.entry;

/**
 * XRef describing an entry being hidden or shown again.
 *
 */
public class XRefHide extends XRefExactVersionStatusToggleOp
{
    public XRefHide( AbstractGrammar<?> g, long center, long update_head, entry centerMsg, boolean on )
    {
        super( g, center, update_head, centerMsg, on );
    }

    @Override
    protected String getOperationName()
    {
        return ( on ? i18n.core("hides") : i18n.core("shows") );
    }
}
