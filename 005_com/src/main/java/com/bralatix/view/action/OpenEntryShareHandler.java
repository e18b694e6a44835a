/*
 * Carries out the action by redirecting the response to the focused entry's share folder URL. It
 * first checks that an entry is in focus and that the WebDAV store is used, throwing a
 * MessageException if either fails.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class OpenEntryShareHandler extends ViewActionHandler {

	@Override
	public void execute() throws IOException {
		TractionId target = getTargetEntry();
		if (target == null)
			throw new MessageException("There is no entry in focus for which to create a share folder.");
		if (!OpenEntryShareDisplay.isWebdavStore())
			throw new MessageException("Attachment share folders are only supported when using the WebDAV Attachment Store.");
		// Passes the request's URL generator here, where the display class passes null.
		String shareURL = target.getShareURL(context.getUrl().getUrlGenerator());
		TractionResponse res = context.getResponse();
		res.sendRedirect(shareURL);
	}

}
