package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ContextMenu;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints out the permissions encoding for the current entry, using
 * the strategy given by the "mode" attribute.
 */
public final class EntryPermissionsEncodingTag extends Tag
{
    public static final String ATTR_MODE = "mode";

    /**
     * The mode / strategy used to calculate the permissions encoding
     */
    public static enum Mode
    {
        /**
         * The encoding of the Entry's own permissions.
         */
        NORMAL,

        /**
         * The encoding computed by the ContextMenu for the Entry.
         */
        CONTEXT_MENU;

        /**
         * Looks up the Mode from a short form ("regular" or "all" for
         * NORMAL; "contextmenu", "cm", "item" or "i" for
         * CONTEXT_MENU, not case sensitive) or otherwise from its
         * name.
         *
         * @param modeStr A mode name string
         * @param defaultMode The default mode to use if the string
         *         is blank or cannot be interpreted as a mode.
         * @return The logical mode represented by the String or the
         *         default Mode if the mode cannot be ascertained
         *         based on the input
         */
        public static final Mode fromNameOrMnemonic(final String modeStr,
            final Mode defaultMode)
        {
            // Null, empty or whitespace-only input returns the default without parsing.
            if (StringUtils.isBlank(modeStr))
            {
                return defaultMode;
            }
            // The short forms are matched after lowercasing. Anything else is resolved by enum
            // name, with defaultMode as the fallback.
            switch (modeStr.toLowerCase())
            {
            case "regular":
            case "all":
                return NORMAL;
            case "contextmenu":
            case "cm":
            case "item":
            case "i":
                return CONTEXT_MENU;
            default:
                return (Mode) ObjectsUtil.enumFromString(Mode.class, modeStr, defaultMode);
            }
        }
    }

    /**
     * Returns the permissions encoding representing the specified
     * entry's permission using the strategy described by the
     * specified mode.
     *
     * @param scope The current Scope.
     * @param entry The Entry whose permissions encoding is to be
     *        returned.
     * @param mode The strategy used to generate the encoding.
     * @return The encoding.
     */
    public static final String getPermissionsEncoding(final Scope scope,
            final Entry entry, final Mode mode)
    {
        // Only CONTEXT_MENU takes the context-menu path. NORMAL and any other value use the
        // Entry's own permission encoding.
        switch (mode)
        {
        case CONTEXT_MENU:
            return ContextMenu.getOrCreateInstance(scope).getContextMenuPermissionsEncoding(entry);
        case NORMAL:
            // fall thru
        default:
            return entry.getPermissions().getEncoding();
        }
    }

    /**
     * Public no-argument constructor for creating the tag.
     */
    public EntryPermissionsEncodingTag()
    {
    }

    /**
     * Prints nothing when there is no current Entry. A missing or unrecognised mode attribute
     * means NORMAL.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
            throws IOException
    {
        Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        out.print(getPermissionsEncoding(scope, entry, getMode(scope)));
    }

    private final Mode getMode(final Scope scope)
    {
        return Mode.fromNameOrMnemonic(getAttributeValue(ATTR_MODE, scope), Mode.NORMAL);
    }
}
