/*
 * Emits one Java statement that sets the inner HTML of the parent widget's element to the tag's
 * evaluated body, escaped for use inside a Java string literal.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * A container that takes internal text and generates the following:
 * <pre>
 * {parent}.getElement().setInnerHtml("{internalText}");
 * </pre>
 * 
 */
public class GwtInnerHtml extends GwtParentBasedTransformingTag {
  
  /**
   * Eight-space indent that GwtHtmlGridJavaTemplate also puts in front of each of its line
   * formats.
   */
  public static final String INDENT_SPACES = StringUtils.repeat(' ', 8);
  
  static final void printIndent(PrintWriter out) {
    out.print(INDENT_SPACES);
  }
  
  private static final String SET_HTML_LINE_TEMPLATE = INDENT_SPACES + "{0}.getElement().setInnerHtml(\"{1}\");";

  /**
   * The parent name comes from the variable GwtControl sets while evaluating its children; no
   * newline is written after the statement.
   */
  protected void applyTransformation(Scope scope, PrintWriter out, String input) throws IOException {
    out.print(MessageFormat.format(SET_HTML_LINE_TEMPLATE, SimpleProperties.loadString(scope, VAR_PARENT), GwtJavaUtil.getGwtJavaJavascriptLiteral(input)));
  }
}
