package tsi.view;

import com.bralatix.sdk.i18n;

import tsi.grammar;

/**
 * XRef describing an entry being hidden or shown again.
 *
 */
public class XRefHide extends XRefExactVersionStatusToggleOp
{
    public XRefHide( grammar g, long center, long update_head, boolean on )
    {
        super( g, center, update_head, on );
    }

    @Override
    protected String getOperationName()
    {
        // Here on means hidden: true gives "hides" and false gives "shows".
        return ( on ? i18n.core("hides") : i18n.core("shows") );
    }
}
