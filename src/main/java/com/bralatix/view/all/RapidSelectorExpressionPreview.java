/*
 * Preview view that never renders output and always throws a MessageException: it reports that no
 * expression was supplied when the previous rapid selector expression is blank, and otherwise
 * reports the form parser's rapid selector error text.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class RapidSelectorExpressionPreview
    extends TractionView
{

    public RapidSelectorExpressionPreview(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final void generate()
        throws IOException
    {
        if (StringUtils.isBlank(context.getFormParser().getPreviousRapidSelectorExpr()))
            throw new MessageException("No rapid selector expresssion was supplied.");
        throw new MessageException("This rapid selector expression could not be processed: " + context.getFormParser().getRapidSelectorError());
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }
}
