/*
 * Declares no overrides, just like MboxFooter, so AbstractPrinter's inherited printing methods
 * apply unchanged.
 */
package tsi.sdk.view.mbox;

import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;

/**
 * Empty printer used alongside MboxEntry.
 */
@Deprecated
public class MboxHeader extends AbstractPrinter {

    /**
     * Only hands the assembly to AbstractPrinter's constructor.
     */
    public MboxHeader(final ViewAssembly assembly) {
		super(assembly);
	}

}
