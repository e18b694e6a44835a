/*
 * Prints a select element of email header volumes, one option per entry in VALUES labelled by the
 * localized resource at the same index, and selects the option whose number equals the "selected"
 * attribute.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Tag to produce a select element option for the header volumes
 * for generation of HTML from emails.  The levels are:
 * <ul>
 *   <li>3 - full</li>
 *   <li>2 - brief</li>
 *   <li>1 - none</li>
 *   <li>0 - default</li>
 * </ul>
 */
public class SelectEmailHeaderVolume extends Tag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_SELECTED = "selected";

    /**
     * VALUES and I18N_TEXT_RESOURCES are paired by index, e.g. index 1 pairs 2 with the brief
     * label, so reordering or extending one list needs the same change to the other.
     */
    public static final List<Integer> VALUES = 
        ImmutableList.of(3,2,1,0);
    
    public static final List<String> I18N_TEXT_RESOURCES
        = ImmutableList.of("newentry_edit_Headers_pulldown_full",
            "newentry_edit_Headers_pulldown_brief",
            "newentry_edit_Headers_pulldown_none",
            "newentry_edit_Headers_pulldown_default");//same order as VALUES
    
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        String name = getAttributeValue(ATTR_NAME,scope,"edit_email_header_volume");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,"");
        // The fallback -1 equals none of the listed values, so without a selected attribute no
        // option is marked.
        int selected = NativeTypeConversion.stringToInt(
            getAttributeValue(ATTR_SELECTED,scope,null),-1);
        
        HtmlUtil.printBeginSelect(out, name, attributes);
        for (int i=0;i<VALUES.size();i++) {
            int raw = VALUES.get(i);
            HtmlUtil.printOption(out, i18n.core(I18N_TEXT_RESOURCES.get(i)), 
                Integer.toString(raw), raw == selected);
        }
        HtmlUtil.printEndSelect(out);

    }
    
}
