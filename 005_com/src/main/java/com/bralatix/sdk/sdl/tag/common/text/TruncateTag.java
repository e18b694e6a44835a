/*
 * Shortens the tag's rendered output to a maximum length and adds a trailing marker.
 * applyTransformation turns the input into plain text according to inputFormat (TEXT_ONLY by
 * default), can collapse whitespace, truncates by characters or by tokens, and then formats the
 * result according to outputFormat (TEXT_ONLY_FOR_HTML by default). Each step reads its own
 * attribute from the scope, and subclasses can override any of the protected getters.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Supplier;

public class TruncateTag extends SimpleTransformingTag {

	public static final String ATTR_APPEND = "append";
	public static final String ATTR_INPUT_FORMAT = "inputFormat";
	public static final String ATTR_OUTPUT_FORMAT = "outputFormat";
	public static final String ATTR_COLLAPSE_WHITESPACE = "collapseWhitespace";
	public static final String ATTR_ALTERNATIVE_SPACES = "alternativeSpaces";

	// Truncate
	public static final String ATTR_TOKENIZE = "tokenize";

	public static final int DEFAULT_MAX = 50;

	public static final String DEFAULT_APPEND = "...";

	@Override
	protected final String applyTransformation(Scope scope, String output) {
		// Whitespace is collapsed after the format conversion and before truncation, so the
		// maximum applies to the normalized text.
		String textInput = getInputFormat(scope).getTextOnlyInput(output);
		if (shouldCollapseWhitespace(scope)) {
			textInput = StringUtil.collapseAndNormalizeWhitespace(textInput,
					collapseAlternativeSpaces(scope));
		}
		String truncated = getTruncatedText(scope, textInput);
		return getOutputFormat(scope).getFormattedOutput(truncated);
	}

	/**
	 * With tokenize true the text is cut by SnippetUtil.truncateTokenized, and otherwise by plain
	 * truncate; both get the same maximum and append supplier.
	 */
	protected String getTruncatedText(Scope scope, String textInput) {
		if (shouldTokenize(scope)) {
			return SnippetUtil.truncateTokenized(textInput, getMax(scope),
					getAppendSupplier(scope));
		} else {
			return SnippetUtil.truncate(textInput, getMax(scope),
					getAppendSupplier(scope));
		}
	}

	protected boolean shouldCollapseWhitespace(Scope scope) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_COLLAPSE_WHITESPACE, scope), false);
	}

	protected boolean collapseAlternativeSpaces(Scope scope) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_ALTERNATIVE_SPACES, scope), false);
	}

	protected boolean shouldTokenize(Scope scope) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_TOKENIZE, scope), false);
	}

	/**
	 * When "max" is present it always wins, even if it cannot be read as an int; for example,
	 * max="abc" with maxResultLength="10" gives DEFAULT_MAX of 50, not 10.
	 */
	protected int getMax(Scope scope) {
		if (hasAttribute("max")) {
			return NativeTypeConversion.string2int(
					getAttributeValue("max", scope), DEFAULT_MAX);
		} else {
			return NativeTypeConversion.string2int(getAttributeValue(
					"maxResultLength", scope), DEFAULT_MAX);
		}
	}

	/**
	 * The append text is read only when the supplier is called and defaults to "...".
	 */
	protected Supplier<String> getAppendSupplier(Scope scope) {
		return () -> getAttributeValue(ATTR_APPEND, scope, DEFAULT_APPEND);
	}

	/**
	 * A missing or unrecognised format name falls back to the given default constant instead of
	 * failing.
	 */
	protected TextFormat getInputFormat(Scope scope) {
		return ObjectsUtil.enumFromString(TextFormat.class,
				getAttributeValue(ATTR_INPUT_FORMAT, scope),
				TextFormat.TEXT_ONLY);
	}

	protected TextFormat getOutputFormat(Scope scope) {
		return ObjectsUtil.enumFromString(TextFormat.class,
				getAttributeValue(ATTR_OUTPUT_FORMAT, scope),
				TextFormat.TEXT_ONLY_FOR_HTML);
	}

}
