package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Popup volume selector.
 *
 * <p>
 * Generates an option list which allows the user to pick the volume.
 */
public final class SelectVolume extends Tag
    {
    /**
     * Brief view in text.
     */
    public static final String ATTR_BRIEF = "brief";

    /**
     * Full view in text.
     */
    public static final String ATTR_FULL = "full";

    /**
     * Rich snippets view.
     */
    public static final String ATTR_SNIPPETS = "snippets";

    /**
     * Rich details view.
     */
    public static final String ATTR_DETAILS = "details";

    /**
     * Title only view.
     */
    public static final String ATTR_TITLES = "titles";

    /**
     * Comments only view.
     */
    public static final String ATTR_COMMENTS = "comments";

    /**
     * Rich Activity Feed view.
     */
    public static final String ATTR_FEED = "feed";

    /**
     * Value used to select the option.
     * Default is <b>null</b> and it uses the current volume.
     */
    public static final String ATTR_SELECT = "select";

    /**
     * Name of the form element instance.
     */
    public static final String ATTR_NAME = "name";

    /**
     * Arbitrary strings to be placed inside the select tag.
     */
    public static final String ATTR_ATTRIBUTES = "attributes";

    /**
     * Whether to add a "default" option; it is selected when the select
     * attribute is given empty.
     */
    public static final String ATTR_SHOW_DEFAULT = "showdefault";

    @Override
    public final void eval(
        Scope scope,
        PrintWriter output)
            throws IOException
        {
        // Each label can be overridden; comments has no default, and its absence changes the
        // options below.
        String name = getAttributeValue(SelectVolume.ATTR_NAME, scope, "rs");
        String brief =
            getAttributeValue(
                SelectVolume.ATTR_BRIEF,
                scope,
                i18n.core("volume_brief_content"));
        String full =
            getAttributeValue(
                SelectVolume.ATTR_FULL,
                scope,
                i18n.core("volume_full_content"));
        String comments =
            getAttributeValue(
                SelectVolume.ATTR_COMMENTS,
                scope,
                null);
        String snippets =
            getAttributeValue(
                SelectVolume.ATTR_SNIPPETS,
                scope,
                i18n.core("volume_snippets"));
        String details =
            getAttributeValue(
                SelectVolume.ATTR_DETAILS,
                scope,
                i18n.core("volume_details"));
        String titles =
            getAttributeValue(
                SelectVolume.ATTR_TITLES,
                scope,
                i18n.core("volume_titles"));
        String feed =
            getAttributeValue(
                SelectVolume.ATTR_FEED,
                scope,
                i18n.core("volume_feed"));
        String sel_attr =
            getAttributeValue(
                SelectVolume.ATTR_SELECT,
                scope,
                null);
        String attributes =
            getAttributeValue(
                SelectVolume.ATTR_ATTRIBUTES,
                scope,
                "");

        boolean showdefault = NativeTypeConversion.stringToBoolean(
                getAttributeValue(
                        ATTR_SHOW_DEFAULT,
                        scope,
                        null),  
                false);

        // One letter stands for the volume; the select attribute is matched by its first character
        // only.
        char sel;
        if(sel_attr != null && sel_attr.length() > 0)
            {
            sel = sel_attr.charAt(0);
            }
        else
            {
            /*
             * You can use showdefault to create a Volume selector that has
             * an initial setting of no volume.
             */
            if (showdefault && "".equals(sel_attr))
                {
                sel = ' ';
                }
            else
                {
                sel = scope.getCurrentJournalRequest().getVolume();
                }
            }

        // Print the select button and value attribute
        HtmlUtil.printBeginSelect(output, name, attributes);

        if(showdefault)
            {
            HtmlUtil.printOption(
                    output,
                    i18n.core("volume_view_default"),
                    "",
                    sel == ' ');
            }
        HtmlUtil.printOption(
            output,
            titles,
            "titles",
            sel == 't');
        HtmlUtil.printOption(
            output,
            details,
            "details",
            sel == 'd');
        HtmlUtil.printOption(
            output,
            feed,
            "feed",
            sel == 'f');
        HtmlUtil.printOption(
            output,
            snippets,
            "snippets",
            sel == 's');
        // The brief option is sent as "b" but selected when the volume letter is 'y'.
        HtmlUtil.printOption(
            output,
            brief,
            "b",
            sel == 'y');
        
        // Without a comments label the comments volume 'c' is shown as full; with one it gets its
        // own option.
        if (comments == null)
            {
            HtmlUtil.printOption(
                    output,
                    full,
                    "f",
                    sel == 'n'
                    || sel== 'c');
            }
        else
            {
            HtmlUtil.printOption(
                    output,
                    full,
                    "f",
                    sel == 'n');
            HtmlUtil.printOption(
                    output,
                    comments,
                    "comments",
                    sel == 'c');
            }

        HtmlUtil.printEndSelect(output);
        }
    }
