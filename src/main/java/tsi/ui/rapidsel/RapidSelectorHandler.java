/*
 * Serves the rapid selector page for the request's user by running an OldHandler whose single page
 * writes the rapidsel HTML. handle() builds the handler from the request's user, runs exec(null)
 * and closes the handler through try-with-resources. An authentication failure is answered with a
 * redirect instead. RapidSelectorPage.display interleaves the template's pieces with the handler's
 * stylesheets, form fields and cancel URL.
 */
package tsi.ui.rapidsel;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.ui.HandlerAction;
import tsi.ui.HtmlOutputStream;
import tsi.ui.OldHandler;
import tsi.ui.Page;
import tsi.ui.rapidsel.html.rapidsel;

@Deprecated
public final class RapidSelectorHandler extends OldHandler
{
	private RapidSelectorHandler(TsiServletRequest request, TsiServletResponse response, int key, String loginName)
	{
		super(request, response, key, loginName);
		// The handler name is set before initHandler() so that it is already in place when that
		// call runs.
		this.handler = "rapidselector";
		initHandler();
	}
	
	public static boolean handle(TsiServletRequest request, TsiServletResponse response) throws IOException
	{
		try
		{
			User_ user = request.getUser();
			try (RapidSelectorHandler rapidSelectorHandler = new RapidSelectorHandler(request, response, user.getId(), user.getName()))
			{
				rapidSelectorHandler.exec(null);
			}
			return true;
		}
		catch (AuthException x)
		{
			// After the redirect an exception is thrown instead of a value being returned, so
			// callers get no boolean when authentication fails.
			x.sendRedirect(request, response);
			throw new ViewCompleteException();
		}
	}
	
	@Override
	protected Page createPage(String pageId)
	{
		return new RapidSelectorPage();
	}

	@Override
	protected HandlerAction createAction(String trigger)
	{
		return new HandlerAction();
	}

	@Override
	protected Page createFirstPage()
	{
		return new RapidSelectorPage();
	}

	final class RapidSelectorPage extends Page
	{
		@Override
		public final boolean process(HandlerAction action)
		{
			switch (action.method)
			{
			// Only method -1 counts as handled; every other action method returns false.
			case -1:
				return true;
			}
			return false;
		}

		private final void printFormHiddens(HtmlOutputStream htmlWriter) throws IOException
		{
			htmlWriter.println(urlspec.toForm());
			// The proj value is added only when urlspec carries none, so the form never holds two.
			if (urlspec.getProj() == null)
				SimpleProperties.saveString(htmlWriter, "proj", curProj);
		}
		
		@Override
		public final void display() throws IOException
		{
			rapidsel html = new rapidsel();
			HtmlOutputStream out = getHtmlOutputStream();
			html.writeOpen(out);
			writeStylesheets(out);
			html.writeAfterStylesheets(out);
			html.writeIncomingURL(out);
			// The hidden fields are written between writeIncomingURL and writeAfterIncomingURL, so
			// they land inside the form cell that writeAfterStylesheets leaves open.
			printFormHiddens(out);
			html.writeAfterIncomingURL(out, getCancelURL());
		}
	}
}
