package tsi.sdk.token;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.URLToken;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import tsi.util.RsLinkTokenUtil;

/**
 * Renders a token which represents a well-formed URL link, which is stored even in edit locales.
 */
public class URLForHtmlEdit extends URLForHtml
{
	/**
	 * When rendering {@linkplain URLToken}s in a title in HTML edit, only the raw URL is printed;
	 * otherwise the super-type renders the token.
	 */
	@Override
	public void render(Token token, TokenContext context, PrintWriter out)
	{
		// The cast throws ClassCastException for non-URL tokens, unlike the instanceof check in
		// modifyScope.
		URLToken urlToken = (URLToken)token;

		if (context.isTitle())
		{
			String url = urlToken.getURL();

			Debug.render.println("Rendering a url token for HTML edit using the raw URL only (url = ",
				url, ")");

			// In titles only the raw URL is printed, never an anchor or the implied http prefix.
			out.print(url);

			return;
		}

		super.render(token, context, out);
	}

	/**
	 * {@inheritDoc} In addition to the definition present on the super-type, sets the 'fullrs'
	 * and 'rs' variables to the rapid selector format of the URL and stores the link type.
	 */
	@Override
	public boolean modifyScope(Token token, TokenContext context, Scope scope)
	{
		// Unsupported tokens already failed in the parent, so no edit properties are stored for
		// them.
		if (!super.modifyScope(token, context, scope))
			return false;

		String rs;
		// Plain text format keeps markup out of the stored selector and is restored on close.
		try (Resource formatChange = context.changeOutputTextFormat(TextFormat.TEXT_ONLY))
		{
			rs = token.getRapidSelectorFormat(context);
		}

		// URLs are stored unbracketed in both fullrs and rs, unlike reference and view links.
		SimpleProperties.saveString(scope, "fullrs", rs);
		SimpleProperties.saveString(scope, "rs", rs);
		SimpleProperties.saveString(scope, "linkType", RsLinkTokenUtil.LinkType.EXTERNAL_URL.getName());

		return true;
	}

	@Override
	protected boolean shortenUrlForLabel()
	{
		// The editor shows the full URL so the label matches what the user typed.
		return false;
	}
}
