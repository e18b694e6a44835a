package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaScriptUtil;

import java.io.PrintWriter;

/**
 * A tag to take input and output it as a JavaScript or JSON literal.
 * <p>
 * Supports optional boolean/truthy attributes <code>htmlCompatible</code> and
 * <code>gwtCompatible</code> to enable HTML-compatible processing.
 * </p>
 */
public abstract class AbstractJSEncodeTag extends TransformingTag {
  private static final String ATTR_GWT_COMPATIBLE = "gwtCompatible";

  private static final String ATTR_HTML_COMPATIBLE = "htmlCompatible";

  protected enum Mode {
    NORMAL, JSON;
  }

  private final Mode mode;

  /**
   * Constructor to allow subclasses to declare their JS encoding mode.
   */
  protected AbstractJSEncodeTag(Configuration config, Mode mode) {
    super(config);
    this.mode = mode;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.bralatix.sdk.sdl.tag.lang.TransformingTag#applyTransformation(com.bralatix.sdk.sdl.Scope,
   * java.io.PrintWriter, java.lang.String)
   */
  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    switch (mode) {
      case NORMAL:
        // The attributes are read at evaluation time, so they can differ from one evaluation to
        // the next.
        JavaScriptUtil.printJavascriptLiteral(out, input, useHtmlCompatible(scope));
        break;
      case JSON:
        JSONUtil.printJsonLiteral(out, input, useHtmlCompatible(scope));
        break;
    }
  }

  /**
   * Encoding is HTML-compatible if the <code>htmlCompatible</code> attribute is truthy, or, if it
   * is not set, if the <code>gwtCompatible</code> attribute is truthy. If neither is set, the
   * output is not HTML compatible.
   * 
   */
  private final boolean useHtmlCompatible(Scope scope) {
    // htmlCompatible wins when it is set; only if it is missing does gwtCompatible decide, and the
    // fallback is false.
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_HTML_COMPATIBLE, scope),
        NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_GWT_COMPATIBLE, scope), false));
  }
}
