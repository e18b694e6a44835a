package com.bralatix.sdk.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The type of cache an administrator can reload/clear.
 */
public enum CacheType implements GetProperty {

    DATA_FORMS("Data Forms", "data"),
    LICENSE("License Info"),
    USER_DIRECTORIES("User Directories", "userdirectories"),
    SDL("SDL tags and templates"),
    SDL_TEMPLATES("SDL templates (only)"),
    TRANSFORMERS("Transformers"),
    W3C_LOGGER("W3C Log Configurations", "w3clogger"),
    FORM_PARSERS("Form Parsers", "formparsers"),
    I18N("i18n/l10n Configurations"),
    SKINS("Skins"),
    ACTIONS("Actions"),
    VIEWS("Views"),
    HANDLERS("Handlers"),
    DIGESTS("Digest Skins"),
    REFERENCE_TYPES("Reference Types", "referencetypes"),
    ICONS("Icons"),
    PROJECT_TEMPLATES("Project Templates", "projecttemplates"),
    USER_AGENTS("User Agents", "user_agents"),
    NOTIFIERS("Event Listeners", "listeners"),
    DAEMONS("Daemons"),
    ATTACHMENT_STORES("Attachment Store Configurations", "attachmentstores"),
    SETTINGS("Settings"),
    ENTRY_BLOCKS("Entry Block Configurations", "entryblocks"),
    FEEDS("Feed Reading Configuration"),
    FILE_TEMPLATES("File Templates (Stylesheet/User Directory/etc. Templates)", "filetemplates"),
    MAIL_FILTERS("Mail Filters", "mailfilters"),
    XMLRPC_HANDLERS("XMLRPC Handlers", "xmlrpchandlers"),
    JOURNAL_ENTRY("Journal Entries", "journalentry"),
    GENERAL("General"),
    COMPILED_JAVASCRIPT("Generated JavaScript","compiledjavascript"),
    MIMETYPES("MIME Type Mappings"),
    TOKENS("Entry Tokens and Renderers"),
    TIPS("Help Tips"),
    SEARCH("Search Engines, Document Types, etc."),
    PLUGINS("Plugins"),
    ENTRY_FILTERS("Entry Filters", "entryfilters"),
    ENTRY_CLASSES("Entry Classes", "entryclasses"),
    JDBC("JDBC connections, pools, etc."),
    GC("Garbage Collection"),
    PERMISSIONS("Permissions Data"),
    PRINCIPALS("Principals"),
    INDEX_ENTRY_TYPES("Index Entry Types", "indexentrytypes"),
    JMX_PROVIDERS("JMX Providers"),
    TABS("Tabs"),
    XML_FACTORY("XML Factory", "xml"),
    PROPERTIES_DATA("Settings Data", "propertiesdata"),
    IMPORTERS("Importers"),
    MAIL_PROTOCOLS("Mail Protocols"),
    PARSER("Tokenizer/Parser"),
    LIST_TYPES("List Types", "listtypes"),
    QUERY_TYPES("Section Types/Groups/etc.", "sections", "querytypes"),
    REST("REST API request handlers", "rest"),
    ;


    /**
     * Nulls sort first, then by display name ignoring case.
     */
    public static final Comparator<CacheType> DISPLAY_NAME_ORDER =
            Comparator.nullsFirst(Comparator.comparing(CacheType::getDisplayName, ComparatorsUtil.STRING_CASE_INSENSITIVE_ORDER_WITH_NULLS_FIRST));

    public static final String PROP_NAME_NAME = "name";
    public static final String PROP_NAME_DISPLAY_NAME = "displayname";

    /**
     * Convert a String to the matching CacheType value using either the enum name or the mnemonic.
     *
     * @param nameOrMnemonic the name (either the general name, like "DATA_FORMS", or the mnemonic, like "data")
     *
     * @return the corresponding enum value or {@code null} if one is not found
     */
    public static final CacheType cacheNameToType(final String nameOrMnemonic) {
        return cacheNameToType(nameOrMnemonic, null);
    }

    /**
     * Convert a String to the matching CacheType value using either the enum name or the mnemonic.
     *
     * @param nameOrMnemonic the name (either the general name, like "DATA_FORMS", or the mnemonic, like "data")
     * @param defaultValue the default value to use if no match is found
     *
     * @return the corresponding enum value or {@code defaultValue} if one is not found or the name is blank
     */
    public static final CacheType cacheNameToType(final String nameOrMnemonic,
                                                  final CacheType defaultValue) {
        // Both case forms are computed up front: names are matched in upper case against name(),
        // mnemonics in lower case, so "data" and "DATA_FORMS" both resolve.
        final String name = StringUtils.trimToEmpty(nameOrMnemonic).toUpperCase();
        final String mn = StringUtils.trimToEmpty(nameOrMnemonic).toLowerCase();

        // Null, empty or whitespace-only input returns the default without scanning values().
        if(StringUtils.isBlank(nameOrMnemonic)) {
            return defaultValue;
        }

        // The first match in declaration order wins, so mnemonics must stay unique across
        // constants.
        for (final CacheType t : values()) {
            if (t.name().equals(name) || t.mnemonics.contains(mn)) {
                return t;
            }
        }
        
        return defaultValue;
    }

    /**
     * Convert a String to the matching cache types using either the enum name or the mnemonic.  This is a looser
     * match; if any of the names or mnemonics are matched, the enum will be returned.
     * <p>
     * Also can map "all" or "*" into MOST cache types; GC and SDL_TEMPLATES are excluded.
     * <p>
     * Bad values are ignored silently.
     *
     * @param namesOrMnemonicsSpecs the names (either the general name, like "DATA_FORMS", or the mnemonic, like
     *                              "data") or the magic strings "*" and "all"; or {@code null}
     *
     * @return the corresponding enum values or the empty set if none are found
     */
    public static EnumSet<CacheType> cacheNamesToTypes(final String namesOrMnemonicsSpecs) {
        if(StringUtils.isBlank(namesOrMnemonicsSpecs)) {
            return EnumSet.noneOf(CacheType.class);
        }

        // "*" must match exactly but "all" ignores case; surrounding whitespace defeats both
        // checks.
        if("*".equals(namesOrMnemonicsSpecs) || "all".equalsIgnoreCase(namesOrMnemonicsSpecs)) {
            // GC and SDL_TEMPLATES are left out of "all"; SDL already covers templates.
            return EnumSet.complementOf(EnumSet.of(GC, SDL_TEMPLATES));
        }
        else {
            final Set<String> mnemonics = new HashSet<>();
            final EnumSet<CacheType> ret = EnumSet.noneOf(CacheType.class);
            // The spec is lowercased before splitting, so each token can match a mnemonic directly
            // and, once uppercased, an enum name.
            NativeTypeConversion.stringToList(namesOrMnemonicsSpecs.toLowerCase(), mnemonics);

            // a set of the names (uppercase)
            final Set<String> names =
                    mnemonics.stream()
                             .map(String::toUpperCase)
                             .collect(Collectors.toSet());

            for (final CacheType t : values()) {
                // A constant is added if its name or any of its mnemonics appears, e.g. "data,
                // sections" gives DATA_FORMS and QUERY_TYPES. Unknown tokens are dropped.
                if(names.contains(t.name())
                        || !Collections.disjoint(mnemonics, t.mnemonics)) {
                    ret.add(t);
                }
            }

            return ret;
        }
    }

    private final String displayName;
    private final ImmutableSet<String> mnemonics;

    CacheType(final String displayName) {
        this.displayName = displayName;
        this.mnemonics = ImmutableSet.of();
    }

    /**
     * ImmutableSet keeps insertion order, so the first mnemonic passed stays first and becomes the
     * canonical name.
     */
    CacheType(final String displayName, final String... mnemonic) {
        this.displayName = displayName;
        this.mnemonics = ImmutableSet.copyOf(mnemonic);
    }

    @Override
    public final String getName() {
        // Without mnemonics the lowercased enum name is the canonical name, e.g. LICENSE gives
        // "license".
        if(mnemonics.isEmpty()) {
            return name().toLowerCase();
        }

        // use the first mnemonic as the canonical name
        return mnemonics.iterator().next();
    }

    @Override
    public final String toString() {
        // toString returns the canonical name, not name(), so it will not round-trip through
        // valueOf; use cacheNameToType.
        return getName();
    }

    public final String getDisplayName() {
        if(this.displayName==null) {
            return getName();
        }

        return displayName;
    }

    @Override
    public final String getProperty(final String name) {
        if(PROP_NAME_NAME.equals(name)) {
            return getName();
        }
        else if(PROP_NAME_DISPLAY_NAME.equals(name)) {
            return getDisplayName();
        }

        return null;
    }

    @Override
    public final Set<String> getPropertyNames() {
        return ImmutableSet.of(PROP_NAME_NAME, PROP_NAME_DISPLAY_NAME);
    }
}
