package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Supplier;

/**
 * This class can wrap other tags containing text and truncate that text so that it is no
 * longer than 'max' characters. If it needs to be truncated it will append the 'append'
 * String passed, or '...' if none. If <tt>collapseWhitespace</tt> is true, it replaces
 * each octet of whitespace as well as contiguous runs of whitespace with a single space
 * character.
 *
 */
public class TruncateTag
  extends SimpleTransformingTag {

  public static final String ATTR_APPEND = "append";
  public static final String ATTR_INPUT_FORMAT = "inputFormat";
  public static final String ATTR_OUTPUT_FORMAT = "outputFormat";
  public static final String ATTR_COLLAPSE_WHITESPACE = "collapseWhitespace";
  public static final String ATTR_ALTERNATIVE_SPACES = "alternativeSpaces";
  public static final String ATTR_TOKENIZE = "tokenize";

  /** If no max size has been specified. */
  public static final int DEFAULT_MAX = 50;

  /** If no append string has been specified. */
  public static final String DEFAULT_APPEND = "...";

  public TruncateTag(Configuration config) {
    super(config);
  }

  @Override
  protected final String applyTransformation(Scope scope, String output) {
    // The order of steps matters: the input is reduced to text first, whitespace is collapsed
    // next, then the text is cut, and formatting for output comes last. Cutting happens on the
    // text form, so entities or markup are not split partway.
    String textInput = getInputFormat(scope).getTextOnlyInput(output); // unescape entities if needed
    if (shouldCollapseWhitespace(scope)) {
      textInput = StringUtil.collapseAndNormalizeWhitespace(textInput, collapseAlternativeSpaces(scope));
    }
    String truncated = getTruncatedText(scope, textInput);
    return getOutputFormat(scope).getFormattedOutput(truncated);
  }

  /**
   * The append text is passed as a supplier, so the "append" attribute is only evaluated if
   * truncation actually happens.
   */
  protected String getTruncatedText(Scope scope, String textInput) {
    return (shouldTokenize(scope) ?
            SnippetUtil.truncateTokenized(textInput, getMax(scope), getAppendSupplier(scope)) :
            SnippetUtil.truncate(textInput, getMax(scope), getAppendSupplier(scope)));
  }

  protected boolean shouldCollapseWhitespace(Scope scope) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLAPSE_WHITESPACE, scope), false);
  }

  protected boolean collapseAlternativeSpaces(Scope scope) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ALTERNATIVE_SPACES, scope), false);
  }

  protected boolean shouldTokenize(Scope scope) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TOKENIZE, scope), false);
  }

  /**
   * Both "max" and "maxResultLength" fall back to 50 when absent or unparseable. If "max" is
   * present but invalid, it yields 50 and does not fall through to "maxResultLength".
   */
  protected int getMax(Scope scope) {
    // max takes precedence over maxResultLength
    return hasAttribute("max") ?
        NativeTypeConversion.string2int(getAttributeValue("max", scope), DEFAULT_MAX) :
        NativeTypeConversion.string2int(getAttributeValue("maxResultLength", scope), DEFAULT_MAX);

  }

  protected Supplier<String> getAppendSupplier(Scope scope) {
    return () -> getAttributeValue(ATTR_APPEND, scope, DEFAULT_APPEND);
  }

  /**
   * An unknown or missing inputFormat is treated as TEXT_ONLY. An unknown outputFormat below
   * defaults to TEXT_ONLY_FOR_HTML.
   */
  protected TextFormat getInputFormat(Scope scope) {
    return ObjectsUtil.enumFromString(TextFormat.class,
        getAttributeValue(ATTR_INPUT_FORMAT, scope), TextFormat.TEXT_ONLY);
  }

  protected TextFormat getOutputFormat(Scope scope) {
    return ObjectsUtil.enumFromString(TextFormat.class,
        getAttributeValue(ATTR_OUTPUT_FORMAT, scope), TextFormat.TEXT_ONLY_FOR_HTML);
  }
}
