/*
 * Renders a volume drop-down whose option labels come from tag attributes or from localized
 * defaults. eval first settles on one volume character, then writes each option and marks it
 * selected when its character matches.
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

/**
 * The volume select selects entries, titles, details, snippets,
 * brief.
 */

public final class SelectVolume extends Tag
{
    public SelectVolume(Configuration config) {
        super(config);
    }

    public static final String ATTR_BRIEF    = "brief";
    public static final String ATTR_FULL    = "full";
    public static final String ATTR_SNIPPETS    = "snippets";
    public static final String ATTR_DETAILS    = "details";
    public static final String ATTR_TITLES    = "titles";
    public static final String ATTR_COMMENTS = "comments";
    public static final String ATTR_FEED    = "feed";
    public static final String ATTR_SELECT   = "select";
    public static final String ATTR_NAME     = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    /** If true, a default option is listed first and selected by an empty select attribute. */
    public static final String ATTR_SHOW_DEFAULT = "showdefault";


    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        String name       = getAttributeValue(ATTR_NAME,       scope, "rs");
        String brief      = getAttributeValue(ATTR_BRIEF,      scope, i18n.core("volume_brief_content"));
        String full       = getAttributeValue(ATTR_FULL,       scope, i18n.core("volume_full_content"));
        String comments  = getAttributeValue(ATTR_COMMENTS, scope, null);
        String snippets    = getAttributeValue(ATTR_SNIPPETS,      scope, i18n.core("volume_snippets"));
        String details    = getAttributeValue(ATTR_DETAILS,      scope, i18n.core("volume_details"));
        String titles = getAttributeValue (ATTR_TITLES, scope, i18n.core("volume_titles"));
        String feed    = getAttributeValue(ATTR_FEED,      scope, i18n.core("volume_feed"));
        String select = getAttributeValue(ATTR_SELECT, scope, null);
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        boolean showDefaultOption = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOW_DEFAULT, scope, null), false);

        char volume;
        // Only the first character of a non-empty select attribute counts, so "details" and "d"
        // both select the details option.
        if (select != null && select.length() > 0) {
            volume = select.charAt(0);
        } else if (showDefaultOption && "".equals(select)) {
            volume = ' ';
        } else {
            // Otherwise the current journal request's volume decides; for example, 'n' marks the
            // full option.
            volume = scope.getCurrentJournalRequest().getVolume();
        }

        HtmlUtil.writeBeginSelect(out, name, attributes);
        if (showDefaultOption) {
            HtmlUtil.writeOption(out, i18n.core("volume_view_default"), "", volume == ' ');
        }

        HtmlUtil.writeOption(out, titles, "titles", volume == 't');
        HtmlUtil.writeOption(out, details, "details", volume == 'd');
        HtmlUtil.writeOption(out, feed, "feed", volume == 'f');
        HtmlUtil.writeOption(out, snippets, "snippets",volume == 's');
        // Posted values and matching characters differ for some options: brief posts b but matches
        // 'y', and full posts f but matches 'n' (or 'c').
        HtmlUtil.writeOption(out, brief, "b",     volume == 'y');
        // Without a comments label, volume 'c' selects the full option. With one, 'c' selects a
        // separate comments option, and full matches only 'n'.
        if (comments == null) {
            HtmlUtil.writeOption(out, full, "f", volume == 'n' || volume == 'c');
        } else {
            HtmlUtil.writeOption(out, full, "f", volume == 'n');
            HtmlUtil.writeOption(out, comments,  "comments",   volume == 'c');
        }

        HtmlUtil.writeEndSelect(out);
    }
}
