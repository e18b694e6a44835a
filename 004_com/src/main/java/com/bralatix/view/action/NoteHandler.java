package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/**
 * <p>Forward the user to the "note" view.</p>
 *
 * @deprecated See {@link Note}
 */
@Deprecated
class NoteHandler
	extends ViewActionHandler
{
	@Override
    public void execute()
        throws IOException
    {
        // Forwards this action to the "note" view and redirects the browser there.
        TractionUrl add = forwardActionToTractionView("note");
	    TractionResponse res = context.getResponse();
	    res.sendRedirect(add.toString());
    }
}
