/*
 * Renders a select for choosing the content volume. Each option label comes from an attribute or a
 * localized default, and a separate comments option appears only when the comments attribute is
 * given. The current volume is a single character: the first character of the select attribute, a
 * space when showdefault is on and select is empty, or otherwise the current journal request's
 * volume. Each option is selected by comparing that character with a fixed letter.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class SelectVolume extends Tag
{
    public static final String ATTR_BRIEF = "brief";
    public static final String ATTR_FULL = "full";
    public static final String ATTR_SNIPPETS = "snippets";
    public static final String ATTR_DETAILS = "details";
    public static final String ATTR_TITLES = "titles";
    public static final String ATTR_COMMENTS = "comments";
    public static final String ATTR_FEED = "feed";
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_SHOW_DEFAULT = "showdefault";

    public SelectVolume(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String name = getAttributeValue(ATTR_NAME, scope, "rs");
        final String brief = getAttributeValue(ATTR_BRIEF, scope, i18n.core("volume_brief_content"));
        final String full = getAttributeValue(ATTR_FULL, scope, i18n.core("volume_full_content"));
        // A null default means that, unless the attribute is set, the comments volume is folded
        // into the full option below.
        final String comments = getAttributeValue(ATTR_COMMENTS, scope, null);
        final String snippets = getAttributeValue(ATTR_SNIPPETS, scope, i18n.core("volume_snippets"));
        final String details = getAttributeValue(ATTR_DETAILS, scope, i18n.core("volume_details"));
        final String titles = getAttributeValue(ATTR_TITLES, scope, i18n.core("volume_titles"));
        final String feed = getAttributeValue(ATTR_FEED, scope, i18n.core("volume_feed"));
        final String select = getAttributeValue(ATTR_SELECT, scope, null);
        final String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        final boolean showDefaultOption = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOW_DEFAULT, scope, null),false);
        
        
        // For example select "titles" gives 't', which selects the titles option.
        final char volume;
        if (StringUtils.isNotEmpty(select)) {
            volume = select.charAt(0);
        }
        else if(showDefaultOption && "".equals(select)) {
            volume = ' ';
        }
        else {
            volume = scope.getCurrentJournalRequest().getVolume();
        }
        
        HtmlUtil.printBeginSelect(out, name, attributes);
        if(showDefaultOption) {
            // The default option has an empty value and is selected only by the space character
            // set above.
            HtmlUtil.printOption(out, i18n.core("volume_view_default"), "", (volume == ' '));
        }        
        HtmlUtil.printOption(out, titles, "titles", (volume == 't'));
        HtmlUtil.printOption(out, details, "details", (volume == 'd'));
        HtmlUtil.printOption(out, feed, "feed", (volume == 'f'));
        HtmlUtil.printOption(out, snippets, "snippets", (volume == 's'));
        HtmlUtil.printOption(out, brief, "b", (volume == 'y'));

        // Without a comments label, both 'n' and 'c' select the full option; with one, 'c' moves
        // to its own option.
        if (comments == null) {
            HtmlUtil.printOption(out, full, "f", (volume == 'n' || volume == 'c'));
        }
        else {
            HtmlUtil.printOption(out, full, "f", (volume == 'n'));
            HtmlUtil.printOption(out, comments, "comments", (volume == 'c'));
        }

        HtmlUtil.printEndSelect(out);
    }
}
