/*
 * Renders a sort-order dropdown for the current journal request. It reads the form name and four
 * option labels from tag attributes, falling back to localized core strings. It then prints a
 * select with newest-first, oldest-first, A-to-Z and Z-to-A options whose values are filo, fifo,
 * alpha and reversealpha. The option marked selected is chosen by comparing the request's integer
 * sort order against fixed codes.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Popup sort order selector.
 *
 * <p>
 * Generates an option list which allows the user to pick the journal sort order.
 */
public final class SelectSortOrder extends Tag
    {
    /**
     * Name of the form element instance.
     */
    public static final String ATTR_NAME = "name";

    /**
     * These attributes override the visible labels of the newest-first and oldest-first options;
     * when absent, the labels come from the chunknav core strings.
     */
    public static final String ATTR_NEWEST_FIRST       = "newestfirst";
    public static final String ATTR_OLDEST_FIRST       = "oldestfirst";

    /**
     * A->Z option.
     */
    public static final String ATTR_A_TO_Z             = "atoz";

    /**
     * Z->A option.
     */
    public static final String ATTR_Z_TO_A             = "ztoa";

    /**
     * Arbitrary strings to be placed inside the select tag.
     */
    public static final String ATTR_ATTRIBUTES = "attributes";

    @Override
    public final void eval(
        Scope scope,
        PrintWriter output)
            throws IOException
        {
        String name = getAttributeValue(ATTR_NAME, scope, "rs");

        String newer_first = getAttributeValue(
                ATTR_NEWEST_FIRST,
                scope,
                i18n.core("chunknav_newest_first"));

        String oldest_first= getAttributeValue(
                ATTR_OLDEST_FIRST,
                scope,
                i18n.core("chunknav_oldest_first"));

        String alpha_a_first = getAttributeValue(
                ATTR_A_TO_Z,
                scope,
                i18n.core("chunknav_alpha_a_first"));

        String alpha_z_first = getAttributeValue(
                ATTR_Z_TO_A,
                scope,
                i18n.core(
                    "chunknav_alpha_z_first"));
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        // Only the codes 0, 1, 2, 3 and 5 are tested below; any other value, such as 4, leaves
        // every option unselected.
        int sel = scope.getCurrentJournalRequest().getSortOrder();

        // Print the select button and value attribute

        HtmlUtil.printBeginSelect(output, name, attributes);

        // Codes 0 and 2 both select newest-first, so a request with sort order 0 shows filo as
        // selected.
        HtmlUtil.printOption(
            output,
            newer_first,
            "filo",
            (sel == 2 ||
             sel == 0));

        HtmlUtil.printOption(
            output,
            oldest_first,
            "fifo",
            sel == 1);

        HtmlUtil.printOption(
            output,
            alpha_a_first,
            "alpha",
            sel == 3);

        HtmlUtil.printOption(
            output,
            alpha_z_first,
            "reversealpha",
            sel == 5);

        HtmlUtil.printEndSelect(output);
        }
    }
