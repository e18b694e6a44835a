/*
 * Renders an HTML select with three options, hidden, collapsed and expanded, whose texts come from
 * the tag's attributes or else from core i18n resources. Eval reads the attributes, settles on a
 * one-character volume code and marks the option whose code matches it.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class SelectCommentVolume extends Tag {
    public static final String ATTR_EXPANDED = "expanded";
    public static final String ATTR_COLLAPSED = "collapsed";
    public static final String ATTR_HIDDEN = "hidden";
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";

    public SelectCommentVolume(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String name = this.getAttributeValue(ATTR_NAME, scope, "rs");
        String expanded = this.getAttributeValue(ATTR_EXPANDED, scope, i18n.core("commentvolume_expanded"));
        String collapsed = this.getAttributeValue(ATTR_COLLAPSED, scope, i18n.core("commentvolume_collapsed"));
        String hidden = this.getAttributeValue(ATTR_HIDDEN, scope, i18n.core("commentvolume_hidden"));
        String select = this.getAttributeValue(ATTR_SELECT, scope, (String)null);
        String attributes = this.getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        // Only the first character of select counts. For example, select="collapsed" gives 'c' and
        // marks the collapsed option, while a value starting with any letter other than h, c or e
        // leaves all three options unselected.
        char volume;
        if (StringUtils.isNotEmpty(select))
            volume = select.charAt(0);
        else {
            // fall back to the volume of the current request
            volume = scope.getCurrentJournalRequest().getCommentVolume();
        }

        // Options are always written in the fixed order hidden, collapsed, expanded, between the
        // begin and end select calls.
        HtmlUtil.printBeginSelect(out, name, attributes);
        HtmlUtil.printOption(out, hidden, "hidden ", volume == 'h');
        HtmlUtil.printOption(out, collapsed, "collapsed ", volume == 'c');
        HtmlUtil.printOption(out, expanded, "expanded ", volume == 'e');
        HtmlUtil.printEndSelect(out);
    }    
}
