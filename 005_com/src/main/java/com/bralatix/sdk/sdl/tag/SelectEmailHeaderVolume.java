/*
 * Writes one HTML select for email header verbosity, with four options that pair a numeric code
 * with a core i18n label. eval reads the name, extra attributes and selected code from the scope.
 * It then opens the select, writes the options in list order, marks the one whose code equals the
 * selected code, and closes the select.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Emit HTML <select> element that controls the
 * level of verbosity when emailing entries.
 * <p>
 * Example:
 *
 * <pre>
 *   &lt;t:select.emailheadervolume name="edit_email_header_volume"
 *                        selected="3" /&gt;
 * </pre>
 */
public class SelectEmailHeaderVolume extends Tag {
	public SelectEmailHeaderVolume(Configuration config) {
		super(config);
	}

    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_SELECTED = "selected";

    /**
     * VALUES and I18N_TEXT_RESOURCES are parallel lists matched by index, and eval reads exactly
     * four entries from each, so both must keep the same length and order.
     */
    public static final List<Integer> VALUES =
	Arrays.asList(new Integer[]{Integer.valueOf(0x3),
				    Integer.valueOf(0x2),
				    Integer.valueOf(0x1),
				    Integer.valueOf(0x0)});

    public static final List<String> I18N_TEXT_RESOURCES =
	Arrays.asList(new String[]{
	    "newentry_edit_Headers_pulldown_full",
	    "newentry_edit_Headers_pulldown_brief",
	    "newentry_edit_Headers_pulldown_none",
	    "newentry_edit_Headers_pulldown_default"});

    public void eval(final Scope scope, final PrintWriter out)
	throws IOException {
	final String name = getAttributeValue(ATTR_NAME, scope,
					      "edit_email_header_volume");
	final String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
	// When the attribute is absent, the default of -1 matches none of the codes 3 to 0, so no
	// option is marked; selected="2" marks only the brief option.
	final int selected = NativeTypeConversion.stringToInt
	    (getAttributeValue(ATTR_SELECTED, scope, null), -1);

	HtmlUtil.writeBeginSelect(out, name, attributes);
	for (int i = 0; i < 4; i++) {
	    final int value = VALUES.get(i).intValue();

	    HtmlUtil.writeOption(out, i18n.core(I18N_TEXT_RESOURCES.get(i)),
				 Integer.toString(value), value == selected);
	}
	HtmlUtil.writeEndSelect(out);
    }
}
