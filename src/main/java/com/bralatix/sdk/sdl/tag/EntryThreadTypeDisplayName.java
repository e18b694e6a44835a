package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag that prints the thread type display name for the current entry. For a comment the
 * comment root's entry is used. Entries of other than the thread types get their entry type
 * display name; thread entries with page names get the document display name, otherwise
 * the display name of their entry class.
 */
public final class EntryThreadTypeDisplayName extends Tag {
    /**
     * @param entry
     * @param useLowerCase If true return the display name with all lowercase characters.
     * @return
     */
    public static final String getEntryThreadTypeDisplayName(final Entry entry, final boolean useLowerCase) {
        final Entry ruentry;
        // Comments take their display name from the entry at their comment root, not from the
        // comment itself.
        if (entry.isComment()) {
            ruentry = entry.getCommentRoot().getEntry();
        } else {
            ruentry = entry;
        }

        final String rawTypeDisplayName = getRawTypeDisplayName(ruentry);
        if (useLowerCase) {
            return rawTypeDisplayName.toLowerCase();
        } else {
            return rawTypeDisplayName;
        }
    }

    public static final String getRawTypeDisplayName(final Entry entry) {
        final int type = entry.getEntryType();
        // These three entry types are the thread types; every other type gets a translated name
        // built from its entry type name.
        if (type == Entry.Type.CONTENT || type == Entry.Type.ARTICLE_CONTENT || type == Entry.Type.OTHER) {
            // Having any page name is enough to be shown as a document.
            return entry.getPageNames().hasNext() ? i18n.core("document_type_n_displayname") : entry.getEntryClass().getDisplayName();
        } else {
            return i18n.core("index_entry_type_display_name_" + entry.getEntryTypeName());
        }
    }

    public EntryThreadTypeDisplayName(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null) {
            return;
        }
        out.print(getEntryThreadTypeDisplayName(currentEntry, useLowerCase(scope)));
    }

    private final boolean useLowerCase(Scope scope) {
        // Lowercase is the default; only an explicit false keeps the original case.
        return NativeTypeConversion.stringToBoolean(getAttributeValue("lowercase", scope, null), true);
    }
}
