/*
 * Records a String field for the enclosing widget, whose declaration text is a name-equals-literal
 * assignment built from the tag's evaluated body.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * SDL tag for producing a GWT Java field representing a String using a string
 * literal for static initialization.
 */
public class GwtString extends TransformingTag {
	private static final MessageFormat SET_VARIABLE_TO_STRING_LITERAL_ASSIGNMENT_TEMPLATE = new MessageFormat("{0} = \"{1}\"");

	public GwtString(Configuration config) {
		super(config);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected final void applyTransformation(Scope scope, PrintWriter out,
			String input) throws IOException {
		String name = this.getAttributeValue("name", scope);
		// When inherits is true nothing is stored, so no field is emitted; with name title and
		// body Hi, if the literal helper leaves Hi unchanged, the fields map gets key title = "Hi"
		// with type String.
		if (!this.getBooleanAttributeValue("inherits", scope, false)) {
			GwtWidget.storeField(
					scope,
					SET_VARIABLE_TO_STRING_LITERAL_ASSIGNMENT_TEMPLATE
							.format(new Object[] {
									name,
									GwtJavaUtil
											.getGwtJavaJavascriptLiteral(input) }),
					"String");
		}
	}
}
