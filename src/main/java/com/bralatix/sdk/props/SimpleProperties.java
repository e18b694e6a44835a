package com.bralatix.sdk.props;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import tsi.config.ConfigurationUtils;
import tsi.util.Crypt;

/**
 * Static helpers to read typed values from a {@link GetProperty} and write them to a
 * {@link PutProperty}, and to view maps as properties.
 *
 * <p>Loading: an absent value (null) gives the default; so does a value that does not convert.
 * Saving: a null value, or one equal to the given default, removes the property (puts null).</p>
 *
 * <p>Lists are stored in one of these styles:</p>
 * <ul>
 * <li>{@link #LIST_STYLE_SINGLE_PROPERTY} (1): one property holding the values separated by
 * {@code ","}, not escaped;</li>
 * <li>{@link #LIST_STYLE_SEPARATE_PROPERTIES} (2): one property per value, named by the list name
 * followed by the index (name0, name1, ...), ending at the first index without a value;</li>
 * <li>{@link #LIST_STYLE_SINGLE_PROPERTY_ESCAPED} (3): one property holding the values separated
 * by {@code ","}, with commas, backslashes and line breaks in a value escaped.</li>
 * </ul>
 * <p>Maps are stored in one property ({@code name=value} pairs, style 1) or as the properties of a
 * namespace (style 2).</p>
 */
public final class SimpleProperties {

    public static final int LIST_STYLE_SINGLE_PROPERTY = 1;
    public static final int LIST_STYLE_SEPARATE_PROPERTIES = 2;
    public static final int LIST_STYLE_SINGLE_PROPERTY_ESCAPED = 3;

    public static final int MAP_STYLE_SINGLE_PROPERTY = 1;
    public static final int MAP_STYLE_NAMESPACE = 2;

    private SimpleProperties() {
    }

    // ////////////////////////////////////////////////////////////////////////
    // strings
    // ////////////////////////////////////////////////////////////////////////

    /**
     * The constant of the enum type that the property names (case and surrounding white space
     * ignored), or the default when the property is unset or names no constant.
     */
    public static final <E extends Enum<E>> E loadEnum(GetProperty props, String name, Class<E> type, E defaultValue) {
        return com.tractionsoftware.commons.util.ObjectsUtil.enumFromString(type, loadString(props, name), defaultValue);
    }

    public static final String loadString(GetProperty props, String name) {
        return loadString(props, name, null);
    }

    public static final String loadString(GetProperty props, String name, String defaultValue) {
        if (props == null) return defaultValue;
        final String value = props.getProperty(name);
        return (value == null) ? defaultValue : value;
    }

    /** The value of the first name that has one, else null. */
    public static final String loadFirstString(GetProperty props, Iterable<String> names) {
        for (String name : names) {
            final String value = loadString(props, name);
            if (value != null) return value;
        }
        return null;
    }

    /** The value without surrounding white space; absent gives "". */
    public static final String loadTrimmedOrEmpty(GetProperty props, String name) {
        final String value = loadString(props, name);
        return (value == null) ? "" : value.trim();
    }

    /** The value without surrounding white space; absent or blank gives null. */
    public static final String loadTrimmedOrNull(GetProperty props, String name) {
        final String value = loadTrimmedOrEmpty(props, name);
        return value.isEmpty() ? null : value;
    }

    /**
     * A request parameter given several times is held twice: under name, its values joined with
     * ",", and under name + "__escaped", its values with their commas escaped and joined with ",".
     * This gives the separate values joined with the separator instead; a value given once is
     * returned as it is (absent: the default). A null separator leaves the joined value.
     */
    public static final String loadSplitString(GetProperty props, String name, String separator, String defaultValue) {
        final String value = loadString(props, name);
        if (value == null) return defaultValue;
        if (separator == null) return value;
        final String escaped = loadString(props, name + "__escaped");
        if (escaped == null) return value;
        final List<String> values = new ArrayList<>();
        NativeTypeConversion.string2list(escaped, values, true);
        return String.join(separator, values);
    }

    public static final void saveString(PutProperty props, String name, String value) {
        props.putProperty(name, value);
    }

    /** A value equal to the default is not stored (the property is removed). */
    public static final void saveString(PutProperty props, String name, String value, String defaultValue) {
        props.putProperty(name, Objects.equals(value, defaultValue) ? null : value);
    }

    // ////////////////////////////////////////////////////////////////////////
    // encrypted strings
    // ////////////////////////////////////////////////////////////////////////

    /** A value stored encrypted with the licence key ({@link Crypt#license_decrypt(String)}). */
    public static final String loadLicenseEncrypted(GetProperty props, String name) {
        return loadLicenseEncrypted(props, name, null);
    }

    public static final String loadLicenseEncrypted(GetProperty props, String name, String defaultValue) {
        final String value = loadString(props, name);
        return (value == null) ? defaultValue : Crypt.license_decrypt(value);
    }

    /** Stores the value encrypted with the licence key ({@link Crypt#license_encrypt(String)}); null removes it. */
    public static final void saveLicenseEncrypted(PutProperty props, String name, String value) {
        props.putProperty(name, (value == null) ? null : Crypt.license_encrypt(value));
    }

    /** A value stored encrypted with the journal key ({@link Crypt#journal_decrypt(String)}). */
    public static final String loadJournalEncrypted(GetProperty props, String name) {
        return loadJournalEncrypted(props, name, null);
    }

    public static final String loadJournalEncrypted(GetProperty props, String name, String defaultValue) {
        final String value = loadString(props, name);
        return (value == null) ? defaultValue : Crypt.journal_decrypt(value);
    }

    /** Stores the value encrypted with the journal key ({@link Crypt#journal_encrypt(String)}); null removes it. */
    public static final void saveJournalEncrypted(PutProperty props, String name, String value) {
        props.putProperty(name, (value == null) ? null : Crypt.journal_encrypt(value));
    }

    // ////////////////////////////////////////////////////////////////////////
    // primitives
    // ////////////////////////////////////////////////////////////////////////

    /** Absent gives false; see {@link NativeTypeConversion#string2boolean(String, boolean)}. */
    public static final boolean loadBoolean(GetProperty props, String name) {
        return loadBoolean(props, name, false);
    }

    public static final boolean loadBoolean(GetProperty props, String name, boolean defaultValue) {
        return NativeTypeConversion.string2boolean(loadString(props, name), defaultValue);
    }

    public static final void saveBoolean(PutProperty props, String name, boolean value) {
        props.putProperty(name, NativeTypeConversion.boolean2string(value));
    }

    public static final void saveBoolean(PutProperty props, String name, boolean value, boolean defaultValue) {
        props.putProperty(name, (value == defaultValue) ? null : NativeTypeConversion.boolean2string(value));
    }

    /** Absent or not a number gives -1. */
    public static final short loadShort(GetProperty props, String name) {
        return NativeTypeConversion.string2short(loadString(props, name), (short) -1);
    }

    /** Absent or not a number gives -1. */
    public static final int loadInt(GetProperty props, String name) {
        return loadInt(props, name, -1);
    }

    public static final int loadInt(GetProperty props, String name, int defaultValue) {
        return NativeTypeConversion.string2int(loadString(props, name), defaultValue);
    }

    public static final void saveInt(PutProperty props, String name, int value) {
        props.putProperty(name, NativeTypeConversion.int2string(value));
    }

    public static final void saveInt(PutProperty props, String name, int value, int defaultValue) {
        props.putProperty(name, (value == defaultValue) ? null : NativeTypeConversion.int2string(value));
    }

    /** Absent or not a number gives -1. */
    public static final long loadLong(GetProperty props, String name) {
        return loadLong(props, name, -1L);
    }

    public static final long loadLong(GetProperty props, String name, long defaultValue) {
        return NativeTypeConversion.string2long(loadString(props, name), defaultValue);
    }

    public static final void saveLong(PutProperty props, String name, long value) {
        props.putProperty(name, NativeTypeConversion.long2string(value));
    }

    public static final void saveLong(PutProperty props, String name, long value, long defaultValue) {
        props.putProperty(name, (value == defaultValue) ? null : NativeTypeConversion.long2string(value));
    }

    /** Absent or not a number gives 0. */
    public static final double loadDouble(GetProperty props, String name) {
        return loadDouble(props, name, 0.0);
    }

    public static final double loadDouble(GetProperty props, String name, double defaultValue) {
        return NativeTypeConversion.string2double(loadString(props, name), defaultValue);
    }

    public static final void saveDouble(PutProperty props, String name, double value) {
        props.putProperty(name, NativeTypeConversion.double2string(value));
    }

    public static final void saveDouble(PutProperty props, String name, double value, double defaultValue) {
        props.putProperty(name, (value == defaultValue) ? null : NativeTypeConversion.double2string(value));
    }

    // ////////////////////////////////////////////////////////////////////////
    // other types
    // ////////////////////////////////////////////////////////////////////////

    /** A date stored as milliseconds since 1970 (or as an SQL timestamp); anything else gives the default. */
    public static final Date loadDate(GetProperty props, String name, Date defaultValue) {
        final String value = loadTrimmedOrNull(props, name);
        if (value == null) return defaultValue;
        final long millis = NativeTypeConversion.string2long(value, Long.MIN_VALUE);
        if (millis != Long.MIN_VALUE) return new Date(millis);
        try {
            return new Date(Timestamp.valueOf(value).getTime());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** Stores the date as milliseconds since 1970; null removes it. */
    public static final void saveDate(PutProperty props, String name, Date value) {
        props.putProperty(name, (value == null) ? null : NativeTypeConversion.long2string(value.getTime()));
    }

    /** A date stored in the URL form yyyyMMdd, read in the given time zone; null if absent or malformed. */
    public static final Date loadUrlDate(GetProperty props, String name, TimeZone timeZone) {
        final String value = loadTrimmedOrNull(props, name);
        if (value == null) return null;
        try {
            return DateFormats.getUrlDateFormat(timeZone).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Stores the date in the URL form yyyyMMdd of the given time zone; null removes it. */
    public static final void saveUrlDate(PutProperty props, String name, Date value, TimeZone timeZone) {
        props.putProperty(name, (value == null) ? null : DateFormats.getUrlDateFormat(timeZone).format(value));
    }

    /**
     * A duration given in milliseconds or in the ISO-8601 form (such as "PT30S");
     * anything else gives the default.
     */
    public static final Duration loadDuration(GetProperty props, String name, Duration defaultValue) {
        final String value = loadTrimmedOrNull(props, name);
        if (value == null) return defaultValue;
        final long millis = NativeTypeConversion.string2long(value, Long.MIN_VALUE);
        if (millis != Long.MIN_VALUE) return Duration.ofMillis(millis);
        try {
            return Duration.parse(value);
        } catch (DateTimeParseException e) {
            return defaultValue;
        }
    }

    /** As {@link #loadDuration(GetProperty, String, Duration)}, in milliseconds. */
    public static final long loadDurationMillis(GetProperty props, String name, long defaultMillis) {
        final Duration duration = loadDuration(props, name, null);
        return (duration == null) ? defaultMillis : duration.toMillis();
    }

    public static final UUID loadUuid(GetProperty props, String name) {
        final String value = loadTrimmedOrNull(props, name);
        if (value == null) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static final TractionLocale loadLocale(GetProperty props, String name) {
        final String value = loadTrimmedOrNull(props, name);
        return (value == null) ? null : NativeTypeConversion.LOCALENAME2LOCALE.apply(value);
    }

    /** A permission given by its name (see {@link NativeTypeConversion#stringToPermission(String, Permission)}). */
    public static final Permission loadPermission(GetProperty props, String name, Permission defaultValue) {
        return NativeTypeConversion.stringToPermission(loadTrimmedOrNull(props, name), defaultValue);
    }

    /** Adds the permissions named in the list (style 1); unknown names are skipped. False when absent. */
    public static final boolean loadPermissionList(GetProperty props, String name, Collection<? super Permission> list) {
        return NativeTypeConversion.string2list(loadString(props, name), list, false, NativeTypeConversion.PERMNAME2PERM,
            NativeTypeConversion.DEFAULT_STRING_LIST_SEPARATOR);
    }

    public static final String loadFilePath(GetProperty props, String name, String defaultPath) {
        final String value = loadTrimmedOrNull(props, name);
        return (value == null) ? defaultPath : value;
    }

    public static final File loadFile(GetProperty props, String name) {
        final String path = loadTrimmedOrNull(props, name);
        return (path == null) ? null : new File(path);
    }

    public static final void saveFile(PutProperty props, String name, File file) {
        props.putProperty(name, (file == null) ? null : file.getPath());
    }

    /** A file given by a path in the platform's own form. */
    public static final File loadSystemFile(GetProperty props, String name, File defaultFile) {
        final String path = loadTrimmedOrNull(props, name);
        return (path == null) ? defaultFile : new File(path);
    }

    /** Stores the file's absolute path in the platform's own form. */
    public static final void saveSystemFile(PutProperty props, String name, File file) {
        props.putProperty(name, (file == null) ? null : file.getAbsolutePath());
    }

    /** The class named by the value, or null when absent or not found. */
    public static final Class<?> loadClass(GetProperty props, String name) {
        final String className = loadTrimmedOrNull(props, name);
        return (className == null) ? null : NativeTypeConversion.STRING2CLASS.apply(className);
    }

    /**
     * The class named by the value if it is baseType or a subtype of it; absent gives the default;
     * a class that cannot be loaded or has another type is logged and gives the default.
     */
    public static final <T> Class<? extends T> loadSubClass(GetProperty props, String name, Class<T> baseType,
        Class<? extends T> defaultType) {
        final String className = loadTrimmedOrNull(props, name);
        if (className == null) return defaultType;
        try {
            return Class.forName(className).asSubclass(baseType);
        } catch (ClassNotFoundException | ClassCastException | LinkageError e) {
            Debug.logWarning(Debug.config, e, "Cannot use the class " + className + " given by " + name
                + " as " + baseType.getName());
            return defaultType;
        }
    }

    /**
     * A new instance (made by the public no-argument constructor) of the class named by the value;
     * absent gives the default, as does a class that cannot be loaded or created (logged).
     */
    public static final <T> T loadInstance(GetProperty props, String name, Class<T> type, T defaultValue) {
        final Class<? extends T> cls = loadSubClass(props, name, type, null);
        if (cls == null) return defaultValue;
        try {
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Debug.logWarning(Debug.config, e, "Cannot create an instance of " + cls.getName() + " given by " + name);
            return defaultValue;
        }
    }

    /** The value made by the loader from the current raw value (no cache). */
    public static final <T> T loadProperty(GetProperty props, String name, PropertyLoader<? extends T> loader) {
        return loader.apply(name, loadString(props, name));
    }

    // ////////////////////////////////////////////////////////////////////////
    // lists
    // ////////////////////////////////////////////////////////////////////////

    /** The values of a list stored in style 1; absent gives an empty list. */
    public static final List<String> loadList(GetProperty props, String name) {
        final List<String> list = new ArrayList<>();
        loadList(props, name, list);
        return list;
    }

    /** Adds the values of a list stored in style 1; false when absent. */
    public static final boolean loadList(GetProperty props, String name, Collection<? super String> list) {
        return loadList(props, name, list, LIST_STYLE_SINGLE_PROPERTY);
    }

    /** Adds the values of a list stored in the given style; false when absent. */
    public static final boolean loadList(GetProperty props, String name, Collection<? super String> list, int style) {
        switch (style) {
        case LIST_STYLE_SINGLE_PROPERTY:
            return loadListSingleProperty(props, name, list, false);
        case LIST_STYLE_SEPARATE_PROPERTIES:
            return loadListSeparateProperties(props, name, list);
        case LIST_STYLE_SINGLE_PROPERTY_ESCAPED:
            return loadListSingleProperty(props, name, list, true);
        default:
            throw new IllegalArgumentException("Unknown list style " + style);
        }
    }

    /** Adds the non-empty parts of the value split by the pattern; false when absent. */
    public static final boolean loadList(GetProperty props, String name, Collection<? super String> list, Pattern separator) {
        return NativeTypeConversion.string2list(loadString(props, name), list, separator);
    }

    /** The values of a list stored in style 1, without repeats. */
    public static final Set<String> loadSet(GetProperty props, String name) {
        final Set<String> set = new LinkedHashSet<>();
        loadList(props, name, set);
        return set;
    }

    /** The values of a list in one property, escaped (as written by {@link #saveListSingleProperty(PutProperty, String, Collection)}). */
    public static final List<String> loadListSingleProperty(GetProperty props, String name) {
        final List<String> list = new ArrayList<>();
        loadListSingleProperty(props, name, list, true);
        return list;
    }

    /** Adds the values of a list in one property, escaped; false when absent. */
    public static final boolean loadListSingleProperty(GetProperty props, String name, Collection<? super String> list) {
        return loadListSingleProperty(props, name, list, true);
    }

    public static final boolean loadListSingleProperty(GetProperty props, String name, Collection<? super String> list, boolean escaped) {
        return loadListSingleProperty(props, name, list, escaped, NativeTypeConversion.DEFAULT_STRING_LIST_SEPARATOR);
    }

    /** Adds the values of the property split at the separator; false when absent. */
    public static final boolean loadListSingleProperty(GetProperty props, String name, Collection<? super String> list,
        boolean escaped, String separator) {
        return NativeTypeConversion.string2list(loadString(props, name), list, escaped, separator);
    }

    /** The values stored in name0, name1, ... (style 2). */
    public static final List<String> loadListSeparateProperties(GetProperty props, String name) {
        final List<String> list = new ArrayList<>();
        loadListSeparateProperties(props, name, list);
        return list;
    }

    /** Adds the values stored in name0, name1, ... up to the first index without one; false when there is none. */
    public static final boolean loadListSeparateProperties(GetProperty props, String name, Collection<? super String> list) {
        if (props == null) return false;
        int i = 0;
        String value;
        while ((value = props.getProperty(indexedName(name, i))) != null) {
            list.add(value);
            i++;
        }
        return i > 0;
    }

    /** Whether a list stored in name0, name1, ... (style 2) has a first value. */
    public static final boolean hasListSeparateProperties(GetProperty props, String name) {
        return props != null && props.getProperty(indexedName(name, 0)) != null;
    }

    /**
     * The values of the value split at commas, spaces and semicolons; quoted parts (in double
     * quotes) are kept whole, without their quotes. Absent gives no values.
     */
    public static final Iterator<String> loadCommaSpaceSemicolonSeparatedList(GetProperty props, String name) {
        final String value = loadString(props, name);
        final List<String> ret = new ArrayList<>();
        if (value == null) return ret.iterator();
        final StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ',' || c == ';' || Character.isWhitespace(c))) {
                if (cur.length() > 0) ret.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) ret.add(cur.toString());
        return ret.iterator();
    }

    /** Stores the list in one property, escaped; an empty or null list removes it. */
    public static final void saveListSingleProperty(PutProperty props, String name, Collection<?> list) {
        saveListSingleProperty(props, name, list, true);
    }

    public static final void saveListSingleProperty(PutProperty props, String name, Collection<?> list, boolean escape) {
        saveListSingleProperty(props, name, list, escape, false);
    }

    /** With writeEmpty an empty or null list is stored as "" instead of being removed. */
    public static final void saveListSingleProperty(PutProperty props, String name, Collection<?> list, boolean escape,
        boolean writeEmpty) {
        saveListSingleProperty(props, name, list, escape, writeEmpty, NativeTypeConversion.DEFAULT_STRING_LIST_SEPARATOR);
    }

    public static final void saveListSingleProperty(PutProperty props, String name, Collection<?> list, boolean escape,
        boolean writeEmpty, String separator) {
        props.putProperty(name, NativeTypeConversion.list2string(list, writeEmpty, escape, separator));
    }

    /** Stores the list in the given style; an empty or null list removes it. */
    public static final void saveList(PutProperty props, String name, Collection<?> list, int style) {
        saveList(props, name, list, style, false);
    }

    /**
     * Stores the list in the given style. In style 2 the property after the last value is removed,
     * which ends the list when it is read back.
     */
    public static final void saveList(PutProperty props, String name, Collection<?> list, int style, boolean writeEmpty) {
        switch (style) {
        case LIST_STYLE_SINGLE_PROPERTY:
            saveListSingleProperty(props, name, list, false, writeEmpty);
            break;
        case LIST_STYLE_SEPARATE_PROPERTIES: {
            int i = 0;
            if (list != null) {
                for (Object value : list) {
                    props.putProperty(indexedName(name, i++), (value == null) ? "" : value.toString());
                }
            }
            props.putProperty(indexedName(name, i), null);
            break;
        }
        case LIST_STYLE_SINGLE_PROPERTY_ESCAPED:
            saveListSingleProperty(props, name, list, true, writeEmpty);
            break;
        default:
            throw new IllegalArgumentException("Unknown list style " + style);
        }
    }

    private static final String indexedName(String name, int index) {
        return (name == null) ? String.valueOf(index) : name + index;
    }

    // ////////////////////////////////////////////////////////////////////////
    // maps
    // ////////////////////////////////////////////////////////////////////////

    /** Adds the pairs of a map stored in one property; false when absent. */
    public static final boolean loadMap(GetProperty props, String name, Map<? super String, ? super String> map) {
        return loadMap(props, name, map, MAP_STYLE_SINGLE_PROPERTY);
    }

    /**
     * Adds the pairs of a map stored in one property (style 1) or as the properties of the namespace
     * name (style 2, which needs properties that list their names); false when there is none.
     */
    public static final boolean loadMap(GetProperty props, String name, Map<? super String, ? super String> map, int style) {
        switch (style) {
        case MAP_STYLE_SINGLE_PROPERTY:
            return NativeTypeConversion.string2map(loadString(props, name), map);
        case MAP_STYLE_NAMESPACE: {
            final GetProperty namespace = (name == null) ? props : props.getNamespace(name);
            boolean found = false;
            for (String key : namespace.getPropertyNames()) {
                final String value = namespace.getProperty(key);
                if (value != null) {
                    map.put(key, value);
                    found = true;
                }
            }
            return found;
        }
        default:
            throw new IllegalArgumentException("Unknown map style " + style);
        }
    }

    /** Stores the map in one property; an empty or null map removes it. */
    public static final void saveMap(PutProperty props, String name, Map<?, ?> map) {
        saveMap(props, name, map, false);
    }

    /** With writeEmpty an empty or null map is stored as "" instead of being removed. */
    public static final void saveMap(PutProperty props, String name, Map<?, ?> map, boolean writeEmpty) {
        props.putProperty(name, NativeTypeConversion.map2string(map, writeEmpty));
    }

    // ////////////////////////////////////////////////////////////////////////
    // copying
    // ////////////////////////////////////////////////////////////////////////

    /** Puts every listed property of from into to. */
    public static final void copyProps(PutProperty to, GetProperty from) {
        for (String name : from.getPropertyNames()) {
            to.putProperty(name, from.getProperty(name));
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // views
    // ////////////////////////////////////////////////////////////////////////

    private static final GetProperty2 EMPTY = new GetProperty2() {
        @Override
        public String getProperty(String key) {
            return null;
        }
        @Override
        public Set<String> getPropertyNames() {
            return Collections.emptySet();
        }
        @Override
        public String getName() {
            return "empty";
        }
        @Override
        public String toString() {
            return "GetProperty: empty";
        }
    };

    /** Properties with no values. */
    public static final GetProperty emptyGetProperty() {
        return EMPTY;
    }

    public static final GetProperty2 emptyGetProperty2() {
        return EMPTY;
    }

    /** A configuration with no values. */
    public static final Configuration emptyConfiguration() {
        return getEmptyConfiguration("empty");
    }

    public static final Configuration getEmptyConfiguration(String name) {
        return new GetPropertyConfiguration(name, EMPTY);
    }

    /** A read-only configuration named name over the properties. */
    public static final Configuration asConfiguration(GetProperty props, String name) {
        if (props instanceof Configuration && Objects.equals(((Configuration) props).getName(), name)) {
            return (Configuration) props;
        }
        return new GetPropertyConfiguration(name, asGetProperty2(props));
    }

    /** A read-only configuration named name over the map. */
    public static final Configuration asConfiguration(Map<?, ?> map, String name) {
        return asConfiguration(asGetProperty(map, name), name);
    }

    private static final GetProperty2 asGetProperty2(final GetProperty props) {
        if (props instanceof GetProperty2) return (GetProperty2) props;
        return new GetProperty2() {
            @Override
            public String getProperty(String key) {
                return props.getProperty(key);
            }
            @Override
            public Set<String> getPropertyNames() {
                return props.getPropertyNames();
            }
            @Override
            public String getName() {
                return props.getName();
            }
            @Override
            public String toString() {
                return props.toString();
            }
        };
    }

    /** A read-only view (puts are not possible through it). */
    public static final GetProperty asReadOnly(final GetProperty props) {
        if (!(props instanceof PutProperty)) return props;
        return new StaticForwardingGetProperty(props);
    }

    /** The properties' name, or their description when they have none. */
    public static final String getName(GetProperty props) {
        final String name = props.getName();
        return (name == null) ? props.toString() : name;
    }

    /** A read-only view of a map; values are read as strings. */
    public static final GetProperty asGetProperty(Map<?, ?> map) {
        return asGetProperty(map, "map");
    }

    public static final GetProperty asGetProperty(final Map<?, ?> map, final String name) {
        return new AbstractMapGetProperty() {
            @Override
            protected Map<?, ?> map() {
                return map;
            }
            @Override
            public String getName() {
                return name;
            }
            @Override
            public String toString() {
                return "GetProperty: " + name + " " + map;
            }
        };
    }

    /** A view of a map for reading and writing; putting null removes the name. */
    public static final GetPutProperty asGetPutProperty(Map<String, ? super String> map) {
        return asGetPutProperty(map, "map");
    }

    /** A view of Java properties for reading and writing; their names and values are strings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final GetPutProperty asGetPutProperty(final java.util.Properties props) {
        return asGetPutProperty((Map) props, "properties");
    }

    public static final GetPutProperty asGetPutProperty(final Map<String, ? super String> map, final String name) {
        return new GetPutProperty() {
            @Override
            public String getProperty(String key) {
                final Object value = map.get(key);
                return (value == null) ? null : value.toString();
            }
            @Override
            public void putProperty(String key, String value) {
                if (value == null) map.remove(key);
                else map.put(key, value);
            }
            @Override
            public Set<String> getPropertyNames() {
                return AbstractMapGetProperty.keysToStrings(map.keySet());
            }
            @Override
            public boolean isEmpty() {
                return map.isEmpty();
            }
            @Override
            public String getName() {
                return name;
            }
            @Override
            public String toString() {
                return "GetPutProperty: " + name + " " + map;
            }
        };
    }

    /** Writes go into the map (putting null removes the name); reads see the map too. */
    public static final GetPutProperty asPutProperty(final Map<? super String, ? super String> map) {
        return new GetPutProperty() {
            @Override
            public String getProperty(String key) {
                final Object value = map.get(key);
                return (value == null) ? null : value.toString();
            }
            @Override
            public void putProperty(String key, String value) {
                if (value == null) map.remove(key);
                else map.put(key, value);
            }
            @Override
            public Set<String> getPropertyNames() {
                return AbstractMapGetProperty.keysToStrings(map.keySet());
            }
            @Override
            public String toString() {
                return "PutProperty: " + map;
            }
        };
    }

    /** A store over the map itself. */
    public static final PropStore asPropStore(Map<String, String> map) {
        return new MapPropertyStore("map", map);
    }

    /** A store over a copy of the map that refuses writes. */
    public static final PropStore asImmutablePropStore(Map<String, String> map) {
        final Map<String, String> copy = Collections.unmodifiableMap(new LinkedHashMap<>(map));
        return new MapPropertyStore("immutable map", copy) {
            @Override
            public void putProperty(String key, String value) {
                throw new UnsupportedOperationException("read-only properties");
            }
            @Override
            public int commitChanges(AdminRecord ar) {
                return COMMIT_NO_CHANGES;
            }
        };
    }

    /** A read-only store over the properties. */
    public static final ReadOnlyPropStore getPropertyAsReadOnlyPropStore(GetProperty props) {
        if (props instanceof ReadOnlyPropStore) return (ReadOnlyPropStore) props;
        final PropStore store = (props instanceof PropStore) ? (PropStore) props
            : GetPutPropStore.getOnly(getName(props), props);
        return new ReadOnlyPropStore(store);
    }

    // ////////////////////////////////////////////////////////////////////////
    // object properties
    // ////////////////////////////////////////////////////////////////////////

    /**
     * The properties of the store type (see {@link ConfigurationUtils#getRequestedObjectProperties}),
     * where "project" and "user" are those of the context's current project and user.
     */
    public static final GetProperty getRequestedObjectProperties(Context context, String storeType) {
        return getRequestedObjectProperties(context, storeType, null, null);
    }

    public static final GetProperty getRequestedObjectProperties(final Context context, String storeType,
        Supplier<? extends Project> projectProvider, Supplier<? extends User> userProvider) {
        if (projectProvider == null && context != null) {
            projectProvider = () -> context.getDefaultJournalRequest().getOnlyProject();
        }
        if (userProvider == null && context != null) {
            userProvider = context::getUser;
        }
        return ConfigurationUtils.getRequestedObjectProperties(storeType, projectProvider, userProvider);
    }
}
