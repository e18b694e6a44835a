/*
 * Gives a configuration-backed element its identity, display text, flags and ordering, all read
 * from the Configuration passed to the constructor. Names, descriptions, priority and flags come
 * from configuration properties. Flags tied to templates and editing come instead from a memoized
 * snapshot of the configuration's template settings. Static helpers fetch required properties or
 * raise a ConfigurationException that names the fully qualified property, and they build
 * comparators over integer properties or priority. Subclasses change behaviour mainly by
 * overriding getDefaultPriority, the description and short-display-name lookups, and the
 * getName/getDisplayName chain.
 */
package com.bralatix.sdk;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality and hashing use only getName, while the natural order sorts by display name, then name,
 * then class name.
 */
@SDL
public abstract class ConfiguredElement implements Configurable, Comparable<ConfiguredElement> {
    public static final String PROP_NAME_CLASS = "class";

    /**
     * Keys read from the configuration and also answered by DisplayProperties; description_arg is
     * read with numeric suffixes, starting at description_arg0.
     */
    public static final String NAME = "name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String DISPLAY_NAME_SHORT = "display_name_short";
    public static final String DESCRIPTION = "description";
    public static final String DESCRIPTION_ARG = "description_arg";

    /**
     * selectable defaults to true, browsable defaults to the selectable value, and editable is
     * read from the template settings map rather than the configuration.
     */
    public static final String SELECTABLE = "selectable";
    public static final String BROWSABLE = "browsable";
    public static final String EDITABLE = "editable";

    /**
     * Key in the template settings map; its presence is what lets isEditable and getTemplateName
     * treat the element as template-based.
     */
    public static final String __TEMPLATE = "__template";
    public static final String SETTING_DATA = "__setting_data";

    /*
     *  Encoding related
     */

    public static final String PROP_ENCODING_EXCEPTIONS = "encoding_exceptions";
    public static final String PROP_ENCODING_TECHNIQUE = "encoding_technique";

    public static final String PROP_NAME_ALIASES = "aliases";
    public static final String PROP_NAME_PRIORITY = "priority";
    public static final String PROP_NAMESPACE_PERFORMANCE_CONCERN_THRESHOLD = "performance_concern_threshold";
    /**
     * Not a configuration property lookup; DisplayProperties answers it with the configuration's
     * path.
     */
    private static final String PROP_NAME_INTERNAL_FILE_PATH = "configuration_file_path";


    /**
     * Orders elements by an integer property, using defaultValue when the property is missing.
     */
    private static final class ByIntegerProperty implements Comparator<ConfiguredElement> {
        private final String propName;
        private final int defaultValue;
        private final boolean descending;

        private ByIntegerProperty(String propName, int defaultValue, boolean descending) {
            this.propName = propName;
            this.defaultValue = defaultValue;
            this.descending = descending;
        }

        @Override
        public final int compare(ConfiguredElement c1, ConfiguredElement c2) {
            final int ret = compareByIntPropValue(c1, c2);

            // Integer.compare only returns -1, 0 or 1, so negating it cannot overflow.
            if (descending) {
                return -ret;
            } else {
                return ret;
            }
        }

        /**
         * Example: with propName priority and defaultValue 5, c1 lacking the property and c2
         * having priority=3 gives compare(5, 3) = 1, and descending flips it to -1 so c1 sorts
         * first.
         */
        private final int compareByIntPropValue(ConfiguredElement c1, ConfiguredElement c2) {
            return Integer.compare(
                    SimpleProperties.loadInt(c1.getConfiguration(), propName, defaultValue),
                    SimpleProperties.loadInt(c2.getConfiguration(), propName, defaultValue));
        }

        /**
         * Equality uses the property name, default and direction; the hash uses only the property
         * name, which stays consistent with equals.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (other instanceof ByIntegerProperty) {
                final var otherComparator = (ByIntegerProperty) other;

                if ((defaultValue != otherComparator.defaultValue)
                        || (descending != otherComparator.descending)) {
                    return false;
                }

                if (propName == null) {
                    if (otherComparator.propName == null) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (otherComparator.propName == null) {
                    return false;
                } else {
                    return propName.equals(otherComparator.propName);
                }
            }

            return false;
        }

        @Override
        public final int hashCode() {
            if (propName == null) {
                return 0;
            } else {
                return 1 + 31 * propName.hashCode();
            }
        }
    }

    /**
     *  A convenience method to simplify creating type-filtered lists from a
     *  {@link ConfiguredElement} collection.
     *
     *  @param name2element The original map of values to filter by type.
     *  @param mainType This parameter should be used to specify the generic
     *          parameter of the map type.
     *  @param testType A {@link ConfiguredElement} subtype filter.
     *  @return A filtered list.  The elements are guaranteed to be
     *          instance-compatible with the subtype filter.
     */

    public static final <C extends ConfiguredElement> List<C> getFilteredElementsByType(
            Map<String, C> name2element, Class<C> mainType, Class<?> testType) {
        // The result is a new mutable list in the map's value iteration order; mainType only fixes
        // the generic type C and is not consulted.
        final List<C> ret = new ArrayList<>();

        for (final C e : name2element.values()) {
            if (testType.isInstance(e)) {
                ret.add(e);
            }
        }

        return ret;
    }

    /**
     * Only a missing (null) value is rejected; an empty or whitespace value is returned as is.
     */
    public static final String getRequiredProperty(Configuration config, String name) {
        final var value = config.getProperty(name);

        if (value == null) {
            throw missingRequiredPropertyException(config, name);
        }

        return value;
    }

    public static final String getRequiredNonBlankProperty(Configuration config, String name) {
        final var value = config.getProperty(name);

        if (StringUtils.isBlank(value)) {
            throw missingOrBlankRequiredPropertyException(config, name);
        }

        return value;
    }

    public static final <E extends Enum<E>> E getRequiredEnumPropertyValue(Configuration config,
            String name, Class<E> type) {
        /*
         *  A blank value is rejected just like a missing one.
         */

        final var rawValue = getRequiredNonBlankProperty(config, name);
        // Passing null as the fallback makes an unrecognized spelling come back as null, which the
        // next check turns into a ConfigurationException.
        final var value = ObjectsUtil.enumFromString(type, rawValue, null);

        if (value == null) {
            throw noRecognizedEnumValueException(config, name, type, rawValue);
        }

        return value;
    }

    /**
     * An empty parsed list counts as missing; the returned copy is immutable, so callers cannot
     * modify it.
     */
    public static final List<String> getRequiredNonEmptyListProperty(Configuration config, String name) {
        final List<String> list = SimpleProperties.loadListSingleProperty(config, name);

        if (list.isEmpty()) {
            throw missingOrBlankRequiredPropertyException(config, name);
        } else {
            return ImmutableList.copyOf(list);
        }
    }

    /**
     * fullyQualify puts the full property path in the message rather than the bare key.
     */
    public static final ConfigurationException missingRequiredPropertyException(
            Configuration config, String name) {
        return new ConfigurationException("The required property '" +
                config.fullyQualify(name) + "' is missing.");
    }

    public static final ConfigurationException missingOrBlankRequiredPropertyException(
            Configuration config, String name) {
        return new ConfigurationException("The required property '" + config.fullyQualify(name) +
                "' is missing or empty/whitespace.");
    }

    public static final ConfigurationException noRecognizedEnumValueException(Configuration config,
            String name, Class<? extends Enum<?>> type, String rawValue) {
        throw new ConfigurationException("No " + type + " value could be determined for the " +
                "raw property " + config.fullyQualify(name) + "=" + rawValue + ".");
    }

    public static final Comparator<ConfiguredElement> getIntegerPropertyComparator(String propName,
            int defaultValue, boolean descending) {
        return new ByIntegerProperty(propName, defaultValue, descending);
    }

    /**
     * Uses getPriority, so a subclass that overrides getDefaultPriority changes where elements
     * without a priority property land.
     */
    public static final Comparator<ConfiguredElement> getAscendingPriorityOrderComparator() {
        return Comparator.comparingInt(ConfiguredElement::getPriority);
    }

    public static final Comparator<ConfiguredElement> getDescendingPriorityOrderComparator() {
        return getAscendingPriorityOrderComparator().reversed();
    }

    @SDL(ignore = true)
    public int getPriority() {
        // A missing priority property falls back to getDefaultPriority, which is 0 unless a
        // subclass overrides it.
        return SimpleProperties.loadInt(getConfiguration(), PROP_NAME_PRIORITY, getDefaultPriority());
    }

    /**
     * Builds an immutable snapshot of the configuration's template settings, using an empty map
     * when there are none.
     */
    private final class TemplateSettingValues implements com.google.common.base.Supplier<Map<String, String>> {
        @Override
        public final Map<String, String> get() {
            final Map<String, String> map = getConfiguration().getTemplateSettings();

            if (map == null) {
                return ImmutableMap.of();
            } else {
                return ImmutableMap.copyOf(map);
            }
        }
    }

    /**
     * Answers the five display-related names through this element's getters, so overridden getters
     * are reflected; any other name yields null.
     */
    private final class DisplayProperties implements GetProperty {
        @Override
        public final String getProperty(String propName) {
            return switch (propName) {
                case NAME -> getName();
                case DISPLAY_NAME -> getDisplayName();
                case DISPLAY_NAME_SHORT -> getShortDisplayName();
                case DESCRIPTION -> getDescription();
                case PROP_NAME_INTERNAL_FILE_PATH -> getConfiguration().getPath();
                // The case null label keeps a null propName from throwing NullPointerException in
                // the switch and makes it return null.
                case null, default -> null;
            };
        }

        @Override
        public final Set<String> getPropertyNames() {
            return ImmutableSet.of(NAME, DISPLAY_NAME, DISPLAY_NAME_SHORT, DESCRIPTION,
                    PROP_NAME_INTERNAL_FILE_PATH);
        }
    }

    /**
     * Guava's memoize computes the snapshot on the first get and caches it for the element's
     * lifetime, so later template setting changes are not seen; if computing throws, nothing is
     * cached and the next get tries again.
     */
    private final Supplier<Map<String, String>> settingValues = Suppliers.memoize(
            new TemplateSettingValues());

    private final Configuration config;

    public ConfiguredElement(Configuration config) {
        // A null configuration fails here at construction, before any getter can use it.
        this.config = Objects.requireNonNull(config, "Configuration");
    }

    @Override
    public Configuration getConfiguration() {
        return this.config;
    }

    public String getName() {
        final Configuration useConfig = getConfiguration();

        // getConfiguration is overridable, so a null result yields a placeholder name instead of
        // an exception.
        if (useConfig == null) {
            return "[no name yet]";
        } else {
            return useConfig.getName();
        }
    }

    public String getDisplayName() {
        return getDisplayNameFromConfigurationOrOther(this::getName);
    }

    /**
     * Falls back through display_name_short, then display_name, then the name.
     */
    public String getShortDisplayName() {
        return getShortDisplayNameFromConfigurationOrOther(this::getDisplayName);
    }

    @SDL(includePaths = "locale,plugin,skin")
    public String getDescription() {
        return getDescriptionFromConfiguration();
    }

    @SDL(ignore = true)
    public boolean isSelectable() {
        return SimpleProperties.loadBoolean(getConfiguration(), SELECTABLE, true);
    }

    @SDL(ignore = true)
    public boolean isBrowsable() {
        // Example: selectable=false with no browsable property makes the element non-browsable;
        // with neither property both are true.
        return SimpleProperties.loadBoolean(getConfiguration(), BROWSABLE, this.isSelectable());
    }

    @SDL(ignore = true)
    public boolean isEditable() {
        // Plugin-supplied elements are never editable; others are editable only when their
        // template settings carry __template, and then editable defaults to true if unset.
        if (this.isFromPlugin()) {
            return false;
        } else {
            final Map<String, String> map = getSettingValues();

            if ((map != null) && (map.get(__TEMPLATE) != null)) {
                return NativeTypeConversion.stringToBoolean(map.get(EDITABLE), true);
            } else {
                return false;
            }
        }
    }

    @SDL(ignore = true)
    public boolean isFromPlugin() {
        // Only the presence of __plugin_name matters, not its value.
        if (this.getConfiguration().hasProperty("__plugin_name")) {
            return true;
        } else {
            return false;
        }
    }

    @SDL(ignore = true)
    public String getPluginName() {
        return this.getConfiguration().getProperty("__plugin_name");
    }

    @SDL(ignore = true)
    public String getPluginRoot() {
        return this.getConfiguration().getProperty("__plugin_root");
    }

    @SDL(ignore = true)
    public String getTemplateName() {
        final Map<String, String> map = getSettingValues();
        return (map != null) ? map.get(__TEMPLATE) : null;
    }

    @SDL(ignore = true)
    public String getPath() {
        return getConfiguration().getPath();
    }

    @SDL(ignore = true)
    public Map<String, String> getSettingValues() {
        /*
         *  This is swallowing all exceptions, which is risky.
         */

        try {
            // Returns null when the snapshot throws, so callers such as isEditable and
            // getTemplateName check for null.
            return settingValues.get();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof ConfiguredElement) {
            // Two elements of different subclasses with the same name are equal; hashCode matches
            // by hashing the same name.
            return getName().equals(((ConfiguredElement) other).getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public int compareTo(ConfiguredElement other) {
        // A null argument sorts after this element.
        if (other == null) {
            return -1;
        }

        // Case-insensitive, so "alpha" sorts before "Beta"; the name comparison only breaks ties
        // between equal display names.
        int testCompare = String.CASE_INSENSITIVE_ORDER.compare(getDisplayName(), other.getDisplayName());

        if (testCompare != 0) {
            return testCompare;
        }

        testCompare = String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());

        if (testCompare != 0) {
            return testCompare;
        }

        /**
         *  This is an extra safeguard against mixed, unrelated instances
         *  of {@link ConfiguredElement} subtypes.
         */

        return String.CASE_INSENSITIVE_ORDER.compare(getClass().getName(),
                other.getClass().getName());
    }

    @Override
    public String toString() {
        return defaultToString();
    }

    @SDL(ignore = true)
    public final String defaultToString() {
        final StringBuilder ret = new StringBuilder();

        ret.append(getClass().getName());
        ret.append(":");
        ret.append(getName());

        return ret.toString();
    }

    @SDL(includePaths = "plugin")
    public final String getAboutLink() {
        final String url = this.getConfiguration().getProperty("about_url");

        // A blank or missing about_url yields null; otherwise an HTML link uses the URL as both
        // target and text and opens in a new window.
        if (StringUtils.isBlank(url)) {
            return (null);
        } else {
            return StringWriteUtil.getPrintedString(out -> {
                HtmlUtil.printLink(out, url, url, ImmutableMap.of("target", "_blank"));
            });
        }
    }

    public GetProperty getDisplayProperties() {
        // The DisplayProperties instance is wrapped by withDefaults with this element's
        // configuration.
        return new DisplayProperties()
                .withDefaults(this.getConfiguration());
    }

    /**
     * Subclasses override this to change the priority of elements with no priority property.
     */
    protected int getDefaultPriority() {
        return 0;
    }

    protected final String getDisplayNameFromConfiguration() {
        return SimpleProperties.loadString(getConfiguration(), DISPLAY_NAME);
    }

    protected String getShortDisplayNameFromConfiguration() {
        return SimpleProperties.loadString(getConfiguration(), DISPLAY_NAME_SHORT);
    }

    /**
     * Formats only when a description exists and description_arg0 is present; MessageFormat then
     * replaces {0}, {1} and so on with the loaded arguments, so description=Owned by {0} with
     * description_arg0=ops gives Owned by ops, and single quotes act as MessageFormat escapes.
     */
    protected String getDescriptionFromConfiguration() {
        var description = SimpleProperties.loadString(getConfiguration(), DESCRIPTION);

        if ((description != null) && getConfiguration().hasProperty(DESCRIPTION_ARG + "0")) {
            final var args = new ArrayList<String>();
            SimpleProperties.loadList(getConfiguration(), DESCRIPTION_ARG, args, 2);
            description = new MessageFormat(description).format(args.toArray());
        }

        return description;
    }

    protected final String getDisplayNameFromConfigurationOrOther(Supplier<String> other) {
        // The supplier is a fallback, consulted only when display_name is absent.
        return ObjectsUtil.defaultIfNull(getDisplayNameFromConfiguration(), other);
    }

    protected final String getShortDisplayNameFromConfigurationOrOther(Supplier<String> other) {
        return ObjectsUtil.defaultIfNull(getShortDisplayNameFromConfiguration(), other);
    }

    /**
     * Appends in the form name (path), for use when building descriptive strings.
     */
    protected final void appendNameAndPath(StringBuilder ret) {
        ret.append(getName());
        ret.append(" (");
        ret.append(getPath());
        ret.append(")");
    }

    protected final List<String> getAliasesFromConfiguration() {
        // A new mutable list each call, filled from the aliases property.
        final ArrayList<String> aliases = new ArrayList<>();

        SimpleProperties.loadList(getConfiguration(), PROP_NAME_ALIASES, aliases, 1);

        return aliases;
    }

    protected final void checkDuration(NamedLogWriter log, Object operation, Scope scope,
            OperationDurationChecker checker, Duration duration) {
        // The message is built lazily and reports a null operation as "?", followed by this
        // element's toString.
        Debug.checkPerformanceIssue(log, scope, checker, duration,
                () -> Objects.toString(operation, "?") + " via " + this);
    }
}
