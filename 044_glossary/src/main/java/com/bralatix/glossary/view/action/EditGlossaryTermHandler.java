/*
 * Redirects the request to the current URL retyped to the edit-term view. It throws a
 * TractionRuntimeException with code 3 and a localized message when getTargetId returns null.
 */
package com.bralatix.glossary.view.action;

import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class EditGlossaryTermHandler extends ViewActionHandler {
	@Override
	public void execute() throws IOException {
		TractionUrl url = null;
        TractionId targetId = getTargetId();
        if (targetId != null){
            url = context.getUrl().copy();
            url.setType(EditGlossaryTermDisplay.EDIT_GLOSSARY_TERM_VIEW_TYPE);
        }
        // url stays null only when no target id was found, so the redirect below always gets a
        // URL.
        if (url == null) {
            throw new TractionRuntimeException(i18n.core("action_Update_no_entry_to_update_exception"),
                    3
            );
        }
        HttpResponse res = context.getHttpResponse();
        res.sendRedirect(url.toString());
	}
}
