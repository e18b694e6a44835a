package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.LockableValueHolder;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag to produce a select element option for the EmailMessageFormat values.
 * 
 * <p>The 'selected' attribute chooses the selected format; without it the
 * server's default email message format is used.  The 'locked' attribute
 * marks the select element as locked.</p>
 */
public class SelectEmailFormat extends Tag {

    /** The name of select element */
    public static final String ATTR_NAME = "name";
    
    /** Optional attributes for the select element */
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    /** The selected email message format */
    public static final String ATTR_SELECTED = "selected";
    
    /** Should this selector be locked down and prevent changing of value */
    public static final String ATTR_LOCKED = "locked";
    
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        String name = getAttributeValue(ATTR_NAME,scope,"edit_email_format");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,"");
        
        LockableValueHolder<EmailMessageFormat> selectedFormat
            = getSelectedFormat(scope);
        HtmlUtil.printBeginSelect(out, name, attributes,selectedFormat.isLocked());
        for (EmailMessageFormat format:EmailMessageFormat.values()) {
            HtmlUtil.printOption(out, format.getDescription(), 
                format.name().toLowerCase(), selectedFormat.hasValue(format));
        }
        HtmlUtil.printEndSelect(out);

    }
    
    /**
     * Return the selected format and the locked state.
     * 
     * @param scope the current scope
     * @return the selected format and locked state
     */
    private final LockableValueHolder<EmailMessageFormat> getSelectedFormat(Scope scope) {
        // An attribute that is missing or is not a format name gives null here, which falls back
        // to the server default.
        EmailMessageFormat format = ObjectsUtil.enumFromString(EmailMessageFormat.class,
                getAttributeValue(ATTR_SELECTED, scope), null);
        if (format == null) {
            format = scope.getContext().getServer().getSettings().getDefaultEmailMessageFormat();
        }
        
        // A missing "locked" attribute means the select is not locked.
        boolean locked = NativeTypeConversion.stringToBoolean(
            getAttributeValue(ATTR_LOCKED,scope),false); 
        return LockableValueHolder.getInstance(format,locked,false);
    }
    
}
