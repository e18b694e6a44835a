/*
 * Runs the help action by redirecting the response to the same help URL that the display opens in
 * its window.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class HelpHandler extends ViewActionHandler
{
	@Override
	public void execute() throws IOException
	{
		TractionResponse res = context.getResponse();
        
		res.sendRedirect( context.getUrl().getUrlGenerator().help( context ) );
	}
}
