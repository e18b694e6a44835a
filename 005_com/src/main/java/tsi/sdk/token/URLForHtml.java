package tsi.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.URLToken;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;

public class URLForHtml extends SDLTokenRenderer
{
	public static final int DEFAULT_MAX_LABEL_LENGTH = 20;

	@Override
	public boolean modifyScope(Token token, TokenContext context, Scope scope)
	{
		// Non-URL tokens are logged and skipped, so no partial link properties are stored.
		if (!(token instanceof URLToken urlToken))
		{
			logUnsupportedTokenTypeWarning(token, context, URLToken.class);
			return false;
		}

		CJournalRequest jreq = scope.getCurrentJournalRequest();
		String target = urlToken.getTargetFrameName();
		// An explicit target frame on the token wins over the request's default link target.
		if (target == null)
		{
			target = jreq.getLinkTarget();
		}

		// In titles the url is null so the template renders no anchor inside a title.
		String url = getLinkUrl(urlToken, context);

		UrlLabel label = getLinkLabel(urlToken, context);

		SimpleProperties.saveString(scope, "url", url);
		SimpleProperties.saveString(scope, "label", label.getLabel());
		SimpleProperties.saveString(scope, "linkTitleTip", label.getTitle());
		SimpleProperties.saveBoolean(scope, "shortenedLabel", label.isShortened());
		SimpleProperties.saveBoolean(scope, "isTitle", context.isTitle());
		SimpleProperties.saveString(scope, "target", target);

		return true;
	}

	private final String getLinkUrl(URLToken urlToken, TokenContext context)
	{
		// No link target inside titles.
		if (context.isTitle())
			return null;

		String url = urlToken.getURL();
		if (urlToken.isHttpImplied())
		{
			url = "http://" + url;
		}
		return url;
	}

	private final UrlLabel getLinkLabel(URLToken urlToken, TokenContext context)
	{
		String url = urlToken.getURL();
		return getUrlLabel(url, context);
	}

	/**
	 * Break hints let long URLs wrap in HTML without adding visible spaces.
	 */
	private final String getHtmlWithNonSpaceBreaks(String label, TokenContext context)
	{
		if (shouldInsertNonSpaceBreaks())
		{
			return HtmlUtil.getHtmlWithNonSpaceBreaks(context.getContext(), label);
		}
		else
		{
			return label;
		}
	}

	protected static class UrlLabel
	{
		public final String label;

		/**
		 * Construct a {@literal UrlLabel} given a URL label.
		 *
		 * @param label	The URL label represented by this instance.
		 */
		public UrlLabel(String label)
		{
			this.label = label;
		}

		/**
		 * This implementation always returns the label.
		 */
		public String getLabel()
		{
			return label;
		}

		/**
		 * This implementation always returns {@literal null}.
		 */
		public String getTitle()
		{
			return null;
		}

		/**
		 * This implementation always returns {@literal false}.
		 */
		public boolean isShortened()
		{
			return false;
		}
	}

	/**
	 * Keeps the full URL as a title tip while showing the shortened text.
	 */
	protected static class ShortenedUrlLabel extends UrlLabel
	{
		public final String shortenedLabel;

		/**
		 * Construct a ShortenedUrlLabel given the full and shortened URL labels.
		 *
		 * @param originalLabel	The full URL label represented by this instance.
		 * @param shortenedLabel The shortened URL label for this instance.
		 */
		public ShortenedUrlLabel(String originalLabel, String shortenedLabel)
		{
			super(originalLabel);
			this.shortenedLabel = shortenedLabel;
		}

		/**
		 * {@inheritDoc} This implementation always returns the shortened label.
		 */
		@Override
		public String getLabel()
		{
			return shortenedLabel;
		}

		/**
		 * {@inheritDoc} This implementation always returns the full link label.
		 */
		@Override
		public String getTitle()
		{
			return label;
		}

		/**
		 * {@inheritDoc} This implementation always returns {@literal true}.
		 */
		@Override
		public boolean isShortened()
		{
			return true;
		}
	}

	private final UrlLabel getUrlLabel(String url, TokenContext context)
	{
		// Subclasses that turn shortening off get the full URL with break hints only.
		if (!shortenUrlForLabel())
			return new UrlLabel(getHtmlWithNonSpaceBreaks(url, context));

		String label = url;
		if (label.startsWith("http://"))
		{
			label = label.substring(7);
		}
		else if (label.startsWith("https://"))
		{
			label = label.substring(8);
		}
		if (label.startsWith("www."))
			label = label.substring(4);

		// Labels longer than the maximum, 20 by default, are cut and end in "...".
		label = SnippetUtil.truncate(label, getMaxLabelLength(context), "...");

		// Compared before break hints are added; only a label that did not change avoids the
		// shortened form.
		if (label.equals(url))
		{
			return new UrlLabel(getHtmlWithNonSpaceBreaks(label, context));
		}

		return new ShortenedUrlLabel(url, getHtmlWithNonSpaceBreaks(label, context));
	}

	public static final int getMaxLabelLength(TokenContext context)
	{
		Context requestor = context.getContext();
		// Without a requesting context the default of 20 applies.
		if (requestor == null)
		{
			return DEFAULT_MAX_LABEL_LENGTH;
		}
		else
		{
			// The user agent can override the limit through url_label_max_length.
			return SimpleProperties.loadInt(requestor.getUserAgent(),
				"url_label_max_length", DEFAULT_MAX_LABEL_LENGTH);
		}
	}

	/**
	 * Get whether or not we want to insert non-space breaks into the label.  This
	 * implementation returns {@literal true}.
	 */
	protected boolean shouldInsertNonSpaceBreaks()
	{
		return true;
	}

	/**
	 * Get whether or not we want to shorten the URL that ends up in the label.  This
	 * implementation returns {@literal true} indicating that it does indeed try to shorten the
	 * label.
	 */
	protected boolean shortenUrlForLabel()
	{
		return true;
	}

	@Override
	public boolean isEmpty(Token token, TokenContext context)
	{
		return false;
	}
}
