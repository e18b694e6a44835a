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
 * format used when emailing entries.
 * <p>
 * Example:
 *
 * <pre>
 *   &lt;t:select.emailformat name="addmailformat"
 *                        selected="3" /&gt;
 * </pre>
 */
public class SelectEmailFormat extends Tag {
	public SelectEmailFormat(Configuration config) {
		super(config);
	}

    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_SELECTED = "selected";

    /**
     * VALUES and I18N_TEXT_RESOURCES are parallel lists of three entries, matching the loop bound
     * in eval.
     */
    public static final List<Integer> VALUES =
	Arrays.asList(new Integer[]{Integer.valueOf(0x02),
				    Integer.valueOf(0x04),
				    Integer.valueOf(0x06)});

    public static final List<String> I18N_TEXT_RESOURCES =
	Arrays.asList(new String[]{
	    "newentry_email_type_pulldown_Text_only",
	    "newentry_email_type_pulldown_Html_only",
	    "newentry_email_type_pulldown_both"});

    public void eval(final Scope scope, final PrintWriter out)
	throws IOException {
	final String name = getAttributeValue(ATTR_NAME, scope,
					      "edit_email_format");
	final String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
	// A missing or unparsable selected attribute becomes -1, which matches no option.
	final int selected = NativeTypeConversion.stringToInt
	    (getAttributeValue(ATTR_SELECTED, scope, null), -1);

	// if the default format flag is set, we must modify
	// all of our flags to include it, so that if the user
	// changes the value of the form the requested behavior
	// is provided.

	final boolean formatlocked = selected != -1 && (selected & 0x1) != 0;

	// The lock flag is passed when the select is opened.
	HtmlUtil.writeBeginSelect(out, name, attributes, formatlocked);
	for (int i = 0; i < 3; i++) {
	    final int raw = VALUES.get(i).intValue();
	    // When locked, each option value keeps bit 0x1, so 0x04 is posted as 5.
	    final int value = formatlocked ? raw | 0x1 : raw;

	    HtmlUtil.writeOption(out, i18n.core(I18N_TEXT_RESOURCES.get(i)),
				 Integer.toString(value), value == selected);
	}
	HtmlUtil.writeEndSelect(out);
    }
}
