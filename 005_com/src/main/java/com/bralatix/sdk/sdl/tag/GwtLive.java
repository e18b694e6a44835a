package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SDL tag for creating live.* representations of information on the page.
 * Allows for use of templates but the information used to fill in the template
 * is passed as attributes.
 * <p/>
 * The template spec is used to query the SDL layer. If the output from the
 * template is empty, then the live.* wrapper will have a display:none CSS entry
 * associated with it.
 */
public final class GwtLive extends Tag {
	public GwtLive(Configuration config) {
		super(config);
	}


	private static final String ATTR_REGION = "region";

	private static final String ATTR_REGION_VALUE_LIVE = "live";

	private static final String DATA_ATTR_PREFIX = "data-";

	private static final String REGION_TAG_NAME = "DIV";

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		// Check for a template attribute.
		final String templateSpec = getAttributeValue("template", scope, null);
		if (templateSpec == null) {
			Debug.sdl.println(
					"Warning: nothing to print in this gwt.live tag because no ", "template", " attribute was specified.");
			return;
		}

		// Create a SdlEvaluator to recursively process the template.
		final SdlEvaluator templateEvaluator = scope.getContext()
				.getSdlFactory().createSdlEvaluator(scope.getContext(),
						templateSpec);

		// Set the scope of the child to be a sub-scope of the current
		// scope, with 'this' as it's context.
		templateEvaluator.setScope(scope.create(this));

		// Print out the enclosing div with the data-region="live" attribute.
		out.print("<");
		out.print(REGION_TAG_NAME);
		out.print(" ");

		// The region marker is printed first; any attribute also named region is printed again
		// after it.
		printDataAttribute(ATTR_REGION, ATTR_REGION_VALUE_LIVE, out);

		// Print out all of the attributes, prefixed by 'data-'. Also, set the
		// value of each non-reserved attribute to be a variable in the
		// template evaluator.
		for (final Attribute attr : getAttributes()) {
			final String attrName = attr.getName();
			// Attribute values are printed between double quotes, with HTML special characters
			// escaped.
			final String attrValue = attr.eval(scope);
			out.print(" ");
			printDataAttribute(attrName, attrValue, out);

			// Reserved names still appear as data- attributes but are not passed to the template
			// as variables.
			if (attributeNameIsReserved(attrName))
				continue;

			templateEvaluator.setVariable(attrName, attrValue);
		}

		// Attempt to generate the template output.
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		templateEvaluator.eval(pw);
		// The output is trimmed, so whitespace-only template output counts as empty and the
		// wrapper is hidden.
		final String evalStr = sw.toString().trim();

		// Check for empty output.
		final boolean wasEmpty = "".equals(evalStr);
		if (wasEmpty) {
			// The style must be printed before ">" closes the opening tag.
			printAttribute("style", "display: none;", out);
		}

		// Wrap up the HTML tag and possibly print out the template-generated
		// content.
		out.print(">");
		if (!wasEmpty)
			out.print(evalStr);
		out.print("</");
		out.print(REGION_TAG_NAME);
		out.print(">");
	}

	private final static void printDataAttribute(final String attrName,
			final String attrValue, final PrintWriter out) throws IOException {
		out.print(DATA_ATTR_PREFIX);
		printAttribute(attrName, attrValue, out);
	}

	private final static void printAttribute(final String attrName,
			final String attrValue, final PrintWriter out) throws IOException {
		out.print(attrName);
		out.print("=\"");
		// A null value prints as "null".
		out.print(attrValue == null ? null : HtmlUtil.getTagAttributeValue(attrValue));
		out.print("\"");
	}

	/**
	 * The two reserved attribute names are "template" to denote the template of
	 * what to render within this <gwt.live> tag, and "region"; neither is
	 * passed to the template as a variable.
	 */
	private final static boolean attributeNameIsReserved(final String attrName) {
		if ("template".equals(attrName) || "region".equals(attrName)) {
			return true;
		}
		return false;
	}
}
