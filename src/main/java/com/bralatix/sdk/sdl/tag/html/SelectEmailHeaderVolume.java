/*
 * Renders a select of four email header volume choices, pairing each integer in VALUES with the
 * text resource at the same index in I18N_TEXT_RESOURCES. The selected attribute is parsed as an
 * integer and marks the option with that value.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class SelectEmailHeaderVolume extends Tag {
    
    public static final String ATTR_NAME = "name";
    
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    public static final String ATTR_SELECTED = "selected";
    
    // option values, in the same order as their text resources below
    public static final List<Integer> VALUES = ImmutableList.of(3, 2, 1, 0);

    /**
     * Must keep the same length and order as VALUES. Index 0 pairs 3 with the full text, and index
     * 3 pairs 0 with the default text.
     */
    public static final List<String> I18N_TEXT_RESOURCES = ImmutableList.of(
            "newentry_edit_Headers_pulldown_full",
            "newentry_edit_Headers_pulldown_brief", 
            "newentry_edit_Headers_pulldown_none",
            "newentry_edit_Headers_pulldown_default");

    public SelectEmailHeaderVolume(Configuration config) {
        super(config);
    }
    
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        String name = getAttributeValue(ATTR_NAME, scope, "edit_email_header_volume");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        // Without a selected attribute the value is -1, which matches none of the values 3 to 0,
        // so no option is marked. selected="2" marks the brief option.
        int selected = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_SELECTED, scope, null), -1);
        
        HtmlUtil.printBeginSelect(out, name, attributes);
        
        // The bound of 4 equals the size of both lists, which are read by the same index.
        for (int i = 0; i < 4; ++i) {
            int raw = VALUES.get(i).intValue();
            
            HtmlUtil.printOption(out,
                    i18n.core(I18N_TEXT_RESOURCES.get(i)),
                    Integer.toString(raw),
                    (raw == selected));
        }
        
        HtmlUtil.printEndSelect(out);
    }
    
}
