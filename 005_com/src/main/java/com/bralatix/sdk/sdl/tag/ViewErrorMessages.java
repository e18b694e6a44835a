package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.TractionView;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Iterates over the view error messages - won't execute any content
 * if there are none.  Use a <viewError /> tag to check for errors
 * first if required.
 */
public final class ViewErrorMessages extends Foreach {
    public ViewErrorMessages(Configuration config) {
        super(config);
    }



    /**
     * text=true will strip HTML out.
     * {@inheritDoc}
     */
    public final Iterator<?> getIterator(Scope scope) {
        // Unlike ViewErrorMessage, this does not check for a null view.
        TractionView view = scope.getContext().getTractionView();
        if (view.hasViewError()) {
          // A null message collection becomes empty, so no children run.
          Collection<String> raw= CollectionsUtil.emptyInsteadOfNull(view.getViewErrorMsgs());

          // Reuses the text attribute name from ViewErrorMessage. When it is true, which is the
          // default, each message is converted from HTML to plain text as it is iterated.
          boolean plaintext = NativeTypeConversion.stringToBoolean(getAttributeValue(ViewErrorMessage.ATTR_TEXT, scope, null), true);

          // Conversion happens lazily as the loop advances.
          return plaintext ? CollectionsUtil.convertingIterator(raw, StringUtil.HTML2PLAINTEXT) : raw.iterator();
        } else {
          return Collections.emptyIterator();
        }
    }
}
