package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
  Renders {@link TextToken}'s, emitting markup as-is and converting text
  between formats as needed. Extend this class and override the various
  accessors to change the default behavior.
 */
public class TextTokenRenderer extends TokenRenderer
{
	//----- STATIC METHODS -----/
	/**
	  Utility method for rendering arbitrary text of one format to another.
	  If the formats don't match then some translation has to be performed.
	  
	  @param text
	  	The text content of the input; may be null.
	 */
	public static final String getFormattedText(TextFormat inputFormat,
										  TextFormat outputFormat,
										  String text)
	{
		// A null text yields an empty string before the formats are checked, so null formats are
		// accepted as long as the text is null.
		if (text == null) {
			return "";
		}
		Objects.requireNonNull(inputFormat, "input format");
		Objects.requireNonNull(outputFormat, "output format");
		
		// Every output/input pair is covered, so the switch expressions need no default. Adding a
		// TextFormat constant will stop this from compiling until it is handled here.
		return switch (outputFormat) {
			case TEXT_ONLY -> {
				yield switch (inputFormat) {
					case TEXT_ONLY              -> text;
					case TEXT_ONLY_FOR_HTML     -> StringEscapeUtils.unescapeHtml4(text);
					case HTML                   -> Transformer.htmlToTextOnly().transform(text);
				};
			}
			case TEXT_ONLY_FOR_HTML -> {
				yield switch (inputFormat) {
					// Plain text placed in an HTML context is converted by HtmlUtil, the same way
					// whether the target is HTML or text-only-for-HTML.
					case TEXT_ONLY              -> HtmlUtil.getLiteralTextWithLineBreaks(text);
					case TEXT_ONLY_FOR_HTML     -> text;
					case HTML                   -> Transformer.htmlToTextOnlyForHtml().transform(text);
				};
			}
			case HTML -> {
				yield switch (inputFormat) {
					case TEXT_ONLY              -> HtmlUtil.getLiteralTextWithLineBreaks(text);
					case TEXT_ONLY_FOR_HTML     -> text;
					// HTML into HTML passes through unchanged. Markup is never sanitized here.
					case HTML                   -> text;
				};
			}
		};
	}

	/**
	  Utility method for rendering arbitrary text of one format to another.
	  If the formats don't match then some translation has to be performed.
	  
	  @param text
	  	The text content of the input; may be null.
	 */
	public static final void renderText(Appendable out,
											  TextFormat inputFormat,
											  TextFormat outputFormat,
											  String text)
	{
		// Unlike getFormattedText, this returns on an empty string as well as on null, and it
		// returns before the format checks.
		if (StringUtils.isEmpty(text)) {
			return;
		}
		Objects.requireNonNull(inputFormat, "input format");
		Objects.requireNonNull(outputFormat, "output format");
		
		try {
			switch (outputFormat) {
				case TEXT_ONLY -> {
					switch (inputFormat) {
						case TEXT_ONLY              -> {
							out.append(text);
						}
						case TEXT_ONLY_FOR_HTML     -> {
							out.append(StringEscapeUtils.unescapeHtml4(text));
						}
						case HTML                   -> {
							Transformer.htmlToTextOnly().transform(text, out);
						}
					}
				}
				case TEXT_ONLY_FOR_HTML -> {
					switch (inputFormat) {
						case TEXT_ONLY              -> {
							HtmlUtil.printLiteralTextWithLineBreaks(out, text);
						}
						case TEXT_ONLY_FOR_HTML     -> {
							out.append(text);
						}
						case HTML                   -> {
							Transformer.htmlToTextOnlyForHtml().transform(text, out);
						}
					}
				}
				case HTML -> {
					switch (inputFormat) {
						case TEXT_ONLY              -> {
							HtmlUtil.printLiteralTextWithLineBreaks(out, text);
						}
						// Both inputs pass through unchanged into HTML. This branch must stay in
						// step with getFormattedText.
						case TEXT_ONLY_FOR_HTML, HTML -> {
							out.append(text);
						}
					}
				}
			}
		}
		catch (IOException e) {
			// An IOException from the Appendable is logged and dropped, so output may be partial.
			// The log shows at most 60 characters of the text.
			Debug.logWarning(Debug.render, e, "Failed to render text " + SnippetUtil.truncate(text, 60));
		}
	}
	
	//--------------------------/
	//----- INSTANCE STUFF -----/
	//--------------------------/
	
	//----- CONSTRUCTORS -----/
	/**
	  Creates a new renderer based on the given configuration.
	 */
	public TextTokenRenderer(Configuration config) {
		super(config);				
	}
	
	//----- METHODS ------/
	@Override
	public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
		// A token that is not a TextToken is only logged, and nothing is written for it.
		if (token instanceof TextToken) {
			TextToken textToken = (TextToken)token;
			// Markup is printed raw with no format conversion. Only non-markup text goes through
			// the format translation.
			if (textToken.isMarkup()) {
				renderMarkup(textToken, tokenContext, out);
			}
			else {
				renderText(textToken, tokenContext, out);
			}
		}
		else {
			logUnsupportedTokenTypeWarning(token, tokenContext, TextToken.class);
		}
	}
	
	/**
	 Determines whether the given token is empty.
	 */
	@Override
	public final boolean isEmpty(Token token, TokenContext tokenContext) {
		if (token instanceof TextToken) {
			return StringUtils.isEmpty(((TextToken)token).getText());
		}
		else {
			// A token of the wrong type counts as empty. Snippet emptiness from
			// TokenRenderer.isEmpty is not consulted here.
			return true;
		}
	}
	
	/**
	 Renders the given token's text.
	 */
	protected void renderText(TextToken textToken, TokenContext tokenContext, PrintWriter out) {
		// The token's own format is the input, and the context's output format is the target.
		TextTokenRenderer.renderText(
				out,
				textToken.getFormat(),
				tokenContext.getOutputTextFormat(),
				textToken.getText() );
	}
	
	/**
	  Renders the given text token as markup code.
	 */
	protected void renderMarkup(TextToken textToken, TokenContext tokenContext, PrintWriter out) {
		out.print(textToken.getText());
	}
}
