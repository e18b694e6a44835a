package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.CharBasedFilteringTextMapper;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 Renders {@link Token}'s to output.
 */
public abstract class TokenRenderer
extends ConfiguredElement
{
	//----- STATIC VARIABLES -----/
	/**
	 Configuration property indicating whether the token renders
	 empty when it is being rendered for a snippet.
	 */
	public static final String PROP_NAME_EMPTY_FOR_SNIPPET =
			"empty_for_snippet";
	
	/**
	 * This key governs the placeholder text for tokens that have no RapidSelector format. The
	 * property value does not match the constant's name, so go by the string.
	 */
	private static final String PROP_NAME_NO_RS_TEXT_RS_COMMENT_TEXT =
			"no_rs_text_comment_text";
	
	/**
	 Configuration property listing the regular expressions used to
	 detect dynamic tokens in text input.
	 */
	public static final String PROP_NAME_TEXT_PATTERN_REGULAR_EXPRESSION =
			"regex";
	
	public static final String VAR_ITEM_FOR_SNIPPET =
			"item.forsnippet";
	
	public static final String VAR_ITEM_FOR_FEED_SUMMARY =
			"item.forfeedsummary";
	
	public static final String VAR_FEED_SUMMARY =
			"feedSummary";
	
	/**
	  Returns true if the token is currently being rendered for a snippet.
	  This is just a convenience method for reading out the value of
	  {@link #VAR_ITEM_FOR_SNIPPET}.
	 */
	public static final boolean isForSnippet(Scope scope) {
		return SimpleProperties.loadBoolean(scope, VAR_ITEM_FOR_SNIPPET);
	}
	
	/** Just a convenience method, referring back to {@link #isForSnippet(Scope)}. */
	public static final boolean isForSnippet(TokenContext tokenContext) {
		return isForSnippet(tokenContext.getContext().getCurrentScope());
	}
	
	/**
	 Returns true if the token is currently being rendered for a feed summary,
	 as indicated by {@link #VAR_ITEM_FOR_FEED_SUMMARY}.
	 */
	public static final boolean inFeedSummary(Scope scope) {
		return SimpleProperties.loadBoolean(scope, VAR_ITEM_FOR_FEED_SUMMARY);
	}
	
	//----- STATIC METHODS -----/
	/**
	  Prints the token attributes in the given map in the RapidSelector format,
	  as a series of <code> name='value'</code> pairs.
	 */
	public static final void printTokenAttributesForRapidSelectorFormat(Appendable out,
																	 Map<String, String> attributes)
	{
		printTokenAttributesForRapidSelectorFormat(out, attributes, name -> true);
	}
	
	/**
	  Same method as {@link #printTokenAttributesForRapidSelectorFormat(Appendable, Map)},
	  but another parameter <code>skipNames</code> can specify token attribute
	  names to not print.
	 */
	public static final void printTokenAttributesForRapidSelectorFormat(Appendable out,
																	 Map<String, String> attributes,
																	 Collection<String> skipNames)
	{
		// A null skip list includes every attribute.
		printTokenAttributesForRapidSelectorFormat(out, 
												  attributes,
												  skipNames == null ? name -> true : name -> !skipNames.contains(name));
	}
	
	/**
	  Prints the token attributes in the given map in the RapidSelector format,
	  as a series of <code> name='value'</code> pairs.  Only attributes whose
	  names pass <code>shouldInclude</code> are printed.
	 */
	public static final void printTokenAttributesForRapidSelectorFormat(Appendable out,
																	 Map<String, String> attributes,
																	 Predicate<String> shouldInclude)
	{
		if (attributes == null) {
			return;
		}
		// I/O failures are handled by IOUtil.runIOOperationSafe, so this method declares no
		// IOException.
		IOUtil.runIOOperationSafe(
				() -> printTokenAttributesForRapidSelectorFormatImpl(out, attributes, shouldInclude) );
	}
	
	private static final void printTokenAttributesForRapidSelectorFormatImpl(Appendable out,
																				   Map<String, String> attributes,
																				   Predicate<String> shouldInclude)
	throws IOException
	{
		String name;
		String value;
		boolean named;
		for (Iterator<String> iter = attributes.keySet().iterator(); iter.hasNext(); ) {
			name = iter.next();
			if (!shouldInclude.test(name)) {
				continue;
			}
			value = attributes.get(name);
			out.append(' ');
			// An unnamed attribute prints as a bare quoted value, for example ='3' with value x
			// prints as  'x'.
			named = printAttributeName(out, name);
			if (named) {
				out.append("='");
			}
			else {
				out.append('\'');
			}
			// A null value still prints an empty pair of quotes, keeping the attribute present.
			if (value != null) {
				printTokenAttributeValue(out, value);
			}
			out.append('\'');
		}
	}
	
	/**
	  Prints the given token name/value attribute pair.  The value may be null,
	  in which case the value omitted. If the name is null, just the value
	  is printed.
	 */
	public static final void printTokenAttribute(Appendable out, 
							   String name,
							   String value)
	{
		IOUtil.runIOOperationSafe(
				() -> printTokenAttributeImpl(out, name, value) );
	}
	
	/** Do the work for {@link #printTokenAttribute(Appendable, String, String)}. */
	private static final void printTokenAttributeImpl(Appendable out, 
								String name,
								String value)
	throws IOException
	{
		out.append(' ');
		// Blank names and "=digit" pseudo-names are printed without "name=", which is the same
		// rule printAttributeName applies.
		if (StringUtils.isNotBlank(name) &&
			!isUnnamedAttributePseudoName(name)) {
			out.append(name).append('=');
		}
		out.append("'");
		if (value != null) {
			printTokenAttributeValue(out, value);
		}
		out.append('\'');
	}
	
	/**
	 Prints the given attribute name.  If the name is unsuitable for printing,
	 nothing is printed and false is returned.  If printed, true is returned.
	 
	 @param out
	 	The destination for generated output.
	 @param name
	 	The attribute name to print.
	 
	 @return True if the attribute name was printed, false if not.
	 */
	public static final boolean printAttributeName(Appendable out, String name) throws IOException {
		if (StringUtils.isBlank(name) || isUnnamedAttributePseudoName(name)) {
			return false;
		}
		else {
			out.append(name);
			return true;
		}
	}
	
	/**
	 * A name counts as a pseudo-name when it starts with '=' followed by a digit, for example "=1"
	 * or "=12x". Null and one-character names return false.
	 */
	public static final boolean isUnnamedAttributePseudoName(String name) {
		if (StringUtils.length(name) < 2) {
			return false;
		}
		else if (name.charAt(0) == '=' && Character.isDigit(name.charAt(1))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	  Will print an encoded version of the given value suitable to 
	  be embedded in a single quoted token attribute.
	 */
	public static final void printTokenAttributeValue(Appendable out, String val) {
		// The value is trimmed first. A value that is all whitespace prints nothing between the
		// quotes.
		val = StringUtils.trimToNull(val);
		if (val != null) {
			// Only the single quote and the backslash are escaped. Example: it's\x becomes
			// it\'s\\x.
			CharBasedFilteringTextMapper.replace( out, val, (StringUtil.CharToStringMapper) TokenRenderer::getRequiredEscapeSequenceForNormalAttributeValue);
		}
	}
	
	public static final void printWikiLinkTokenLabel(Appendable out, String label) {
		IOUtil.runIOOperationSafe( () -> printWikiLinkTokenLabelImpl(out, label));
	}
	
	public static final void printWikiLinkTokenLabelImpl(Appendable out, String label) throws IOException {
		// Labels are double-quoted, so the double quote and the backslash are escaped instead, and
		// the label is not trimmed.
		out.append(" label=\"");
		CharBasedFilteringTextMapper.replace( out, label, (StringUtil.CharToStringMapper) TokenRenderer::getRequiredEscapeSequenceForWikiLinkLabelAttributeValue);
		out.append("\"");
	}
	
	public static final void printLinkTokenLinkTextAttributeValue(Appendable out, String val) {
		val = StringUtils.trimToNull(val);
		if (val != null) {
			// Only single quotes are escaped here, so backslashes pass through unchanged. This
			// matches getRequiredEscapeSequenceForLinkTextAttributeValue.
			CharBasedFilteringTextMapper.replace( out, val, (StringUtil.CharToStringMapper) (c) -> c == '\'' ? "\\'" : null);
		}
	}
	
	public static final String getRequiredEscapeSequenceForNormalAttributeValue(char c) {
		return switch(c) {
			case '\'' -> "\\'";
			case '\\' -> "\\\\";
			default -> null;
		};
	}
	
	public static final String getRequiredEscapeSequenceForLinkTextAttributeValue(char c) {
		return switch(c) {
			case '\'' -> "\\'";
			default -> null;
		};
	}
	
	public static final String getRequiredEscapeSequenceForWikiLinkLabelAttributeValue(char c) {
		return switch (c) {
			case '\\' -> "\\\\";
			case '"' -> "\\\"";
			default -> null;
		};
	}
	
	//----- CONSTRUCTOR -----/
	/**
	 Constructs a renderer tied to the supplied {@link Configuration}.
	 Is extended by all subclasses.
	 */
	public TokenRenderer(Configuration config) {
		super(config);
	}
	
	//----- METHODS ----/
	/**
	 Renders the given token, using the supplied initial context and
	 printing the content to the supplied printer.
	 */
	public abstract void render(Token token, TokenContext tokenContext, PrintWriter out);
	
	/**
	 Helper method for clients needing to render the RapidSelector format of a token.
	 */
	public final void printRapidSelectorFormatToken(Token token,
												  TokenContext tokenContext, 
												  PrintWriter out)
	{
		out.print("[[ ");
		// The token reports whether it wrote its own format. If it did not, a "#"-prefixed
		// placeholder fills the brackets so the output stays well-formed.
		boolean rendered = token.printRapidSelectorFormat(tokenContext, out);
		if (!rendered) {
			Debug.render.println("Rendering default for no rapid selector format");
			out.print("#");
			printMissingRapidSelectorFormatCommentErrorRenderer(tokenContext, out);
		}
		out.print(" ]]");
	}
	
	/**
	 Determines whether the given token is empty when rendering
	 in the context given by the supplied tokenContext.  This default
	 implementation returns true only when rendering for a snippet and
	 {@link #isEmptyForSnippet} returns true.
	 */
	public boolean isEmpty(Token token, TokenContext tokenContext) {
		// The configured snippet emptiness applies only while a snippet is being rendered. In all
		// other cases a token is never empty here.
		if (isForSnippet(tokenContext) && isEmptyForSnippet(token, tokenContext)) {
			return true;
		}
		return false;
	}
	
	/**
	 Determines whether this token renders empty in a snippet, as
	 configured by {@link #PROP_NAME_EMPTY_FOR_SNIPPET}.
	 */
	protected boolean isEmptyForSnippet(Token token, TokenContext tokenContext) {
		return SimpleProperties.loadBoolean( getConfiguration(), PROP_NAME_EMPTY_FOR_SNIPPET );
	}
	
	/**
	  Dynamic tokens must be detected with regular expresions.  Having one
	  or more gives a quick way for digestors to find these tokens in text input.
	 */
	public Pattern[] getPatterns() {
		final ArrayList<String> patternSpecs = new ArrayList<String>();
		final ArrayList<Pattern> ret = new ArrayList<Pattern>();		
		// The regex list is read from the configuration. The meaning of the final argument 2 is
		// defined by SimpleProperties.loadList.
		SimpleProperties.loadList(getConfiguration(), PROP_NAME_TEXT_PATTERN_REGULAR_EXPRESSION, patternSpecs, 2);
		for (String regex : patternSpecs) {
			try {
				// An invalid expression is logged as severe and skipped, so the result may be
				// shorter than the configured list, or empty.
				ret.add(Pattern.compile(regex));
			}
			catch (PatternSyntaxException e) {
				Debug.logSevere(e, "Unable to create a Pattern for a dynamic token from '" + regex + "'");
			}
		}
		// A new array is compiled on every call, so callers needing the patterns repeatedly should
		// cache the result.
		return ret.toArray(new Pattern[ret.size()]);
	}
	
	/**
	 Determines whether a token has been configured in a manner that supports pattern
	 digestion on plain text input.
	 */
	public boolean hasPatterns() {
		// This checks only whether the property exists. The patterns may still all fail to compile
		// in getPatterns.
		return SimpleProperties.hasListSeparateProperties(getConfiguration(), PROP_NAME_TEXT_PATTERN_REGULAR_EXPRESSION);
	}
	
	/**
	  Renders a placeholder for a token that has no RapidSelector format,
	  typically an error message in text form.
	 */
	protected void printMissingRapidSelectorFormatCommentErrorRenderer(TokenContext tokenContext, 
																	 PrintWriter out)
	{
		tokenContext.getTokenRendererSet().getTextFormat().printFormattedOutput( out,
										getDefaultMissingRapidSelectorFormatPlaceholderText() );
	}
	
	/**
	 Indicates whether the supplied {@link Token} is of the specific type.
	 Otherwise, if an incorrect token is given, a warning is emitted and null
	 is returned.
	 */
	protected final<T extends Token> T getSupportedTokenType(final Token token, final TokenContext tokenContext, Class<T> tokenType) {
		// A null token fails isInstance, so it is logged and null is returned. The warning itself
		// calls token.toDebugString, which would fail on null.
		if (tokenType.isInstance(token)) {
			return tokenType.cast(token);
		}
		else {
			logUnsupportedTokenTypeWarning(token, tokenContext, tokenType);
			return null;
		}		
	}
	
	/**
	 Indicates whether the supplied {@link Token} instance is of the 
	 specific type.  If an incorrect token is supplied, a warning is
	 emitted and false is returned.
	 */
	protected final boolean checkSupportedTokenType( final Token token, final TokenContext tokenContext, 
															   Class<? extends Token> tokenType)
	{
		if (tokenType.isInstance(token)) {
			return true;
		}
		else {
			logUnsupportedTokenTypeWarning(token, tokenContext, tokenType);
			return false;
		}		
	}
	
	/**
	 Logs a warning message indicating that the supplied
	 {@link Token} instance is not supported by the renderer.
	 */
	protected final void logUnsupportedTokenTypeWarning( final Token token, final TokenContext tokenContext, 
													  Class<? extends Token> supportedTokenType)
	{
		Debug.logWarning(this + " only knows how to handle instances of " + supportedTokenType +
							", but received a token of type "+token.toDebugString(tokenContext) + ".");
	}
	
	/**
	  Returns the placeholder text used when a token has no RapidSelector format.
	 */
	protected String getDefaultMissingRapidSelectorFormatPlaceholderText() {
		// When the property is absent, the fallback is "invalid reference removed".
		return SimpleProperties.loadString( getConfiguration(), PROP_NAME_NO_RS_TEXT_RS_COMMENT_TEXT, 
										   "invalid reference removed" );
	}
}
