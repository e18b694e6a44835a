package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * GWT utility class for inserting inner HTML into the DOM of the parent
 * element.
 * 
 */
public class GwtInnerHtml extends GwtParentBasedTransformingTag {
	// 8 spaces
	public static final String INDENT_SPACES = StringUtils.repeat(' ', 8);

	/**
	 * Emits eight spaces, matching the indentation of the generated setInnerHtml line.
	 */
	static final void printIndent(PrintWriter out) {
		out.print(INDENT_SPACES);
	}

	private static final String SET_HTML_LINE_TEMPLATE = INDENT_SPACES
			+ "{0}.getElement().setInnerHtml(\"{1}\");";

	public GwtInnerHtml(Configuration config) {
		super(config);
	}

	/**
	 * Writes "parent.getElement().setInnerHtml(...)" with input escaped as a string literal;
	 * parent was already checked by transformationAvailable.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void applyTransformation(Scope scope, PrintWriter out, String input)
			throws IOException {
		/*
		 * Escape `input` as a JavaScript string literal for output
		 */
		out.print(MessageFormat.format(SET_HTML_LINE_TEMPLATE, SimpleProperties.loadString(scope,
				VAR_PARENT), GwtJavaUtil.getGwtJavaJavascriptLiteral(input)));
	}
}
