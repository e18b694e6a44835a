/*
 * Prints a select element with hidden, collapsed and expanded options for the comment volume,
 * using localized labels unless the tag attributes supply them. The selected option comes from the
 * first character of the "select" attribute, or from the current journal request when that
 * attribute is absent or empty.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Emits an HTML select pulldown for selecting the comment volume.
 */
public final class SelectCommentVolume extends Tag {
    
    public static final String ATTR_EXPANDED = "expanded";
    public static final String ATTR_COLLAPSED = "collapsed";
    public static final String ATTR_HIDDEN = "hidden";
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    public SelectCommentVolume() {
    }
    
    @Override
    public final void eval(Scope scope,PrintWriter out) throws IOException {
        
        String name = getAttributeValue(ATTR_NAME,scope,"rs"); 
        String expanded = getAttributeValue(ATTR_EXPANDED,scope,i18n.core("commentvolume_expanded"));
        String collapsed = getAttributeValue(ATTR_COLLAPSED,scope,i18n.core("commentvolume_collapsed"));
        String hidden = getAttributeValue(ATTR_HIDDEN,scope,i18n.core("commentvolume_hidden"));
        String select = getAttributeValue(ATTR_SELECT,scope,null);
        String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,""); 
        
        char volume;
        // Only the first character counts, so "expanded" and "e" both select expanded; a character
        // other than h, c or e leaves no option selected.
        if (!((select == null) || (select.length() <= 0))) {
            volume = select.charAt(0);
        } else {
            volume = scope.getCurrentJournalRequest().getCommentVolume();
        }
        
        HtmlUtil.printBeginSelect(out, name, attributes);
        
        // Labels can be overridden per tag, but the option values and the characters they are
        // matched against are fixed here.
        HtmlUtil.printOption(out, hidden, "hidden ", volume == 'h');
        HtmlUtil.printOption(out, collapsed, "collapsed ", volume == 'c');
        HtmlUtil.printOption(out, expanded, "expanded ", volume == 'e');
        
        HtmlUtil.printEndSelect(out);
    }

}
