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
 * The supported types of caches
 */
public enum CacheType implements GetProperty
{
    DATA_FORMS("Data Forms", "data"),
    LICENSE("License Info"),
    USER_DIRECTORIES("User Directories", "userdirectories"),
    SDL("SDL Templates"),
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
    COMPILED_JAVASCRIPT("Generated JavaScript", "compiledjavascript"),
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
    QUERY_TYPES("Section Types/Groups/etc.", "sections", "querytypes");

    public static final String PROP_NAME_NAME = "name";
    public static final String PROP_NAME_DISPLAY_NAME = "displayname";

    public static final Comparator<CacheType> DISPLAY_NAME_ORDER = Comparator
            .nullsFirst(Comparator.comparing(CacheType::getDisplayName, ComparatorsUtil.STRING_CASE_INSENSITIVE_ORDER_WITH_NULLS_FIRST));

    /**
     * Translate a cache names or mnemonic into a CacheType enumeration value.
     * Values are upper-cased and then looked-for.
     *
     * @param nameOrMnemonic the cache name or mnemonic
     *
     * @return          the CacheType enumeration value
     */
    public static final CacheType cacheNameToType(String nameOrMnemonic)
    {
        return cacheNameToType(nameOrMnemonic, null);
    }

    /**
     * Translate a cache names or mnemonic into a CacheType enumeration value.
     * Values are upper-cased and then looked-for.
     *
     * @param nameOrMnemonic  the cache name or mnemonic
     * @param defaultValue    a default value
     *
     * @return          the CacheType enumeration value or the default value
     */
    public static final CacheType cacheNameToType(String nameOrMnemonic,
                                                  CacheType defaultValue)
    {
        // Both forms are built up front: names match the upper-cased enum constant, mnemonics
        // match the lower-case aliases.
        String name = StringUtils.trimToEmpty(nameOrMnemonic).toUpperCase();
        String mnemonic = StringUtils.trimToEmpty(nameOrMnemonic).toLowerCase();

        // Blank or null input skips the search and yields the default, which is null from the
        // one-argument overload.
        if (StringUtils.isBlank(nameOrMnemonic)) {
            return defaultValue;
        }

        // The first match in declaration order wins, so a string that is one type's name and
        // another's mnemonic resolves to the earlier constant.
        for (CacheType type : CacheType.values()) {
            if (type.name().equals(name) || type.mnemonics.contains(mnemonic)) {
                return type;
            }
        }

        return defaultValue;
    }

    /**
     * Translate a list of cache names or mnemonics into a set of CacheType values.
     * "*" or "all" selects every type except GC.
     */
    public static EnumSet<CacheType> cacheNamesToTypes(String namesOrMnemonicsSpecs)
    {
        // An empty set rather than null, so callers can iterate without checking.
        if (StringUtils.isBlank(namesOrMnemonicsSpecs)) {
            return EnumSet.noneOf(CacheType.class);
        }
        

        // The wildcard is matched against the whole trimmed-free string only; "*" inside a list is
        // not treated as all. GC is left out of the wildcard and must be named explicitly.
        if ("*".equals(namesOrMnemonicsSpecs) || "all".equalsIgnoreCase(namesOrMnemonicsSpecs)) {
            return EnumSet.complementOf(EnumSet.of(CacheType.GC));
        }
        
        Set<String> mnemonics = new HashSet<>();
        EnumSet<CacheType> ret = EnumSet.noneOf(CacheType.class);
        
        // The spec is lower-cased first so the parsed items compare directly with the lower-case
        // mnemonics; duplicates collapse in the set.
        NativeTypeConversion.stringToList(namesOrMnemonicsSpecs.toLowerCase(), mnemonics);
        
        
        // Each item is also tried as an enum name, so "DATA_FORMS", "data_forms" and "data" all
        // select DATA_FORMS.
        Set<String> names = mnemonics.stream().map(String::toUpperCase).collect(Collectors.toSet());
        
        for (CacheType type : values()) {
            // Items matching no type are ignored, so an unknown name yields a smaller or empty
            // set, never an error.
            if (names.contains(type.name()) || !Collections.disjoint(mnemonics, type.mnemonics)) {
                ret.add(type);
            }
        }
        


        

        return ret;
    }
 
    CacheType(final String displayName)
    {
        this.displayName = displayName;
        // Types with no mnemonics are matched only by enum name and named by its lower-case form.
        this.mnemonics = ImmutableSet.of();
    }
    
    CacheType(final String displayName, final String ... mnemonic)
    {
        this.displayName = displayName;
        // Order is kept by ImmutableSet, so the first mnemonic listed becomes the type's name;
        // QUERY_TYPES is named "sections" and also answers to "querytypes".
        this.mnemonics = ImmutableSet.copyOf(mnemonic);
    }

    @Override
    public final String toString()
    {
        // Returns the mnemonic-style name, not the enum constant, so code that needs the constant
        // must call name().
        return getName();
    }

    /**
     * The name of the enum type: its first mnemonic, or the lower-cased
     * enum name if it has no mnemonics.
     *
     *  @return     the enum type's name
     */
    @Override
    public final String getName()
    {
     // cache type names we want to support that are not the same
        // as the enum name
        if (mnemonics.isEmpty()) {
            return name().toLowerCase();
        }

        // For example DATA_FORMS gives "data" while SKINS gives "skins".
        return this.mnemonics.iterator().next();
    }

    /**
     * A descriptive name for Display purposes
     */
    public final String getDisplayName() 
    {
        // Every constructor sets a display name, so this fallback applies only if null is passed
        // in.
        if (displayName == null) {
            return getName();
        }
        
        return this.displayName;
    }
    
    /**
     * Retrieve the value of the named property
     *
     * @param  name the name of the property to retrieve
     *
     * @return the value of the named property
     */
    @Override
    public final String getProperty(String name)
    {
        if (PROP_NAME_NAME.equals(name)) {
            return getName();
        } else if (PROP_NAME_DISPLAY_NAME.equals(name)) {
            return getDisplayName();
        }

        // Unknown property names give null rather than an error.
        return null;
    }

    /**
     * Retrieve the names of the properties defined on this object, primarily
     * for use in templates.
     *
     * @return an array of the names of the properties defined on this object
     */
    @Override
    public final String[] getPropertyNames()
    {
        return new String[] { PROP_NAME_NAME, PROP_NAME_DISPLAY_NAME };
    }

    private final String displayName;
    private final ImmutableSet<String> mnemonics;
}
