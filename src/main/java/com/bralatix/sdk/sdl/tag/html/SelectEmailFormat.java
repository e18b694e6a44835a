/*
 * Renders a select with one option per EmailMessageFormat constant, marking the format named by
 * the selected attribute or, failing that, the server's default format. getSelectedFormat bundles
 * that format with a locked flag, and eval passes the flag to the begin-select call along with the
 * name and attributes.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.LockableValueHolder;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class SelectEmailFormat extends Tag {

    public static final String ATTR_NAME = "name";

    public static final String ATTR_ATTRIBUTES = "attributes";

    public static final String ATTR_SELECTED = "selected";

    public static final String ATTR_LOCKED = "locked";

    public SelectEmailFormat(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        String name = getAttributeValue(ATTR_NAME, scope,
                "edit_email_format");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        LockableValueHolder<EmailMessageFormat> selectedFormat = getSelectedFormat(scope);
        HtmlUtil.printBeginSelect(out, name, attributes, selectedFormat.isLocked());

        for (EmailMessageFormat format: EmailMessageFormat.values()) {
            
            HtmlUtil.printOption(out,
                    format.getDescription(),
                    format.name().toLowerCase(),
                    selectedFormat.hasValue(format));
        }

        HtmlUtil.printEndSelect(out);
    }
   
    private final LockableValueHolder<EmailMessageFormat> getSelectedFormat(Scope scope) {
        EmailMessageFormat format = ObjectsUtil.enumFromString(
                EmailMessageFormat.class,
                getAttributeValue(ATTR_SELECTED, scope),
                null);

        // When the selected attribute gives no constant, enumFromString returns its null fallback,
        // and the server settings' default format is used instead.
        if (format == null) {
            format = scope.getContext().getServer().getSettings().getDefaultEmailMessageFormat();
        }

        // locked is false when the attribute is missing.
        boolean locked = NativeTypeConversion.stringToBoolean(
                getAttributeValue(ATTR_LOCKED, scope),
                false);

        return LockableValueHolder.getInstance(format, locked, false);
    }
}
