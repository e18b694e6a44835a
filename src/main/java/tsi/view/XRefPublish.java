/*
 * A toggle operation whose only behavior of its own is choosing the core "publishes" or
 * "unpublishes" text by the on flag; construction passes straight to the superclass.
 */
package tsi.view;

import com.bralatix.sdk.i18n;

import tsi.AbstractGrammar;
import tsi.entry;

public class XRefPublish extends XRefExactVersionStatusToggleOp {
    public XRefPublish(AbstractGrammar<?> g, long center, long update_head, entry centerMsg, boolean on) {
        super(g, center, update_head, centerMsg, on);
    }
    
    @Override
    protected String getOperationName() {
        if (on) {
            return i18n.core("publishes");
        } else {
            return i18n.core("unpublishes");
        }
    }
}
