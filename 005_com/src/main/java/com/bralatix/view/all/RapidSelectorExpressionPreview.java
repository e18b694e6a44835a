/*
 * Ends every request with a MessageException: a "no expression supplied" message when the previous
 * rapid selector expression is blank, otherwise one that shows the form parser's rapid selector
 * error.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class RapidSelectorExpressionPreview extends TractionView {

    @Override
    public final void generate()
        throws IOException
    {
        if (StringUtils.isBlank(
            context.getFormParser().getPreviousRapidSelectorExpr())) {
            throw new MessageException("No rapid selector expresssion was supplied.");
        }

        // When an expression exists, the error text comes from the form parser.
        throw new MessageException("This rapid selector expression could not be processed: " +
            context.getFormParser().getRapidSelectorError());
    }

    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }

}
