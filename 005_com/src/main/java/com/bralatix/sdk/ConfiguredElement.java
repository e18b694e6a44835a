package com.bralatix.sdk;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@SDL
public abstract class ConfiguredElement implements Configurable, Comparable<ConfiguredElement> {
  public static final String PROP_NAME_CLASS = "class";
  public static final String NAME = "name";
  public static final String DISPLAY_NAME = "display_name";
  public static final String DISPLAY_NAME_SHORT = "display_name_short";
  public static final String DESCRIPTION = "description";
  public static final String DESCRIPTION_ARG = "description_arg";
  public static final String SELECTABLE = "selectable";
  public static final String BROWSABLE = "browsable";
  public static final String EDITABLE = "editable";

  /** The configuration property for template of the ConfiguredElement */
  public static final String __TEMPLATE = "__template";

  /** The configuration property to get the map of setting name to setting value */
  public static final String SETTING_DATA = "__setting_data";
  public static final String PROP_ENCODING_EXCEPTIONS = "encoding_exceptions";

  public static final String PROP_ENCODING_TECHNIQUE = "encoding_technique";
  public static final String PROP_NAME_ALIASES = "aliases";
  public static final String PROP_NAME_PRIORITY = "priority";

  /** The property name for a NamespaceProvider's performance concern threshold */
  public static final String PROP_NAMESPACE_PERFORMANCE_CONCERN_THRESHOLD = "performance_concern_threshold";

  /**
   * This is internal-use-only just so we can get a property for this in our DisplayProperties.
   */
  private static final String PROP_NAME_INTERNAL_FILE_PATH = "configuration_file_path";


  /**
   * The Configuration on this object is the standard way that we get data into an instance.
   * 
   * It is 'volatile' because it could be accessed by many threads and is set only once; the
   * memoizing supplier used for the settingValues field reads it.
   */
  private volatile Configuration config;

  /**
   * Compares {@code ConfiguredElement} instances by an integer property named on an element's
   * configuration.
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
      int ret = compareByIntPropValue(c1, c2);
      // Negating the result is safe because Integer.compare only returns -1, 0 or 1, so it never
      // negates Integer.MIN_VALUE.
      if (descending)
        return -ret;
      return ret;
    }

    private final int compareByIntPropValue(ConfiguredElement c1, ConfiguredElement c2) {
      // Elements missing the property compare as defaultValue. With default 0, an element without
      // it sorts equal to one that sets it to 0.
      return Integer.compare(
          SimpleProperties.loadInt(c1.getConfiguration(), propName, defaultValue),
          SimpleProperties.loadInt(c2.getConfiguration(), propName, defaultValue));
    }

    /**
     * Equality covers propName only; defaultValue and descending are ignored. Two comparators that
     * sort in opposite directions can therefore be equal.
     */
    @Override
    public final boolean equals(Object other) {
      if (this == other)
        return true;

      if (other instanceof ByIntegerProperty) {
        ByIntegerProperty otherComparator = (ByIntegerProperty) other;
        if (propName == null) {
          if (otherComparator.propName == null)
            return true;
          return false;
        }
        if (otherComparator.propName == null)
          return false;

        // at this point, neither are null so it's ok to call equals
        return propName.equals(otherComparator.propName);
      }

      return false;
    }

    @Override
    public final int hashCode() {
      if (propName == null)
        return 0;
      // The 1 + keeps a non-null name's hash apart from the 0 used for a null propName, in most
      // cases.
      return 1 + 31 * propName.hashCode();
    }
  }

  /**
   * Validates a proposed configuration for an element.
   * 
   * @param element the element to test
   * @param config the proposed configuration
   * @throws ConfigurationException If {@code config} is not valid.
   */
  public static final void testConfiguration(ConfiguredElement element, Configuration config)
      throws ConfigurationException {
    StringWriter sw = new StringWriter();
    PrintWriter pw = SingleThreadPrintWriter.createInstance(sw);

    // validateConfiguration returns true when the configuration is invalid, with the reasons
    // written to pw. The flush makes all of that text reach sw before the exception message is
    // read from it.
    if (element.validateConfiguration(config, pw)) {
      IOUtil.flush(pw);
      throw new ConfigurationException(sw.toString());
    }
  }

  /**
   * Extracts the same-{@code testType} elements from the input.
   * 
   * @param <C>
   * @param name2element the map of name to element
   * @param mainType the main type
   * @param testType the type to test (for assignability by call to {@link Class#isInstance(Object)}
   *        on to elements in {@code name2element}.
   * @return the filtered list as a list of elements using the main type.
   */
  public static final <C extends ConfiguredElement> List<C> getFilteredElementsByType(
      Map<String, C> name2element, Class<C> mainType, Class<?> testType) {

    List<C> ret = new ArrayList<>();
    // The order follows the map's value iteration. The mainType argument is not used in the
    // filter.
    for (C e : name2element.values()) {
      if (testType.isInstance(e))
        ret.add(e);
    }

    return ret;
  }

  /**
   * Test that a required property is set on a Configuration.
   * 
   * @param name the property name
   * @param testConfig the metadata
   * @param errorStream the stream for possible error text.
   * @return {@code true} if the property is missing, {@code false} if it is set. Any configuration
   *         that gets a 'true' value from this method should indicate that it's an error.
   */
  public static boolean requireProperty(String name, Configuration testConfig,
      PrintWriter errorStream) {
    // This checks presence only; an empty or blank value passes. Use requireNonEmptyProperty when
    // the value must have content.
    if (!testConfig.hasProperty(name)) {
      printRequiredPropertyMissing(errorStream, testConfig.fullyQualify(name));
      return true;
    }

    return false;
  }

  /**
   * Test that a required property is set on a Configuration and that it has some value that isn't
   * whitespace. This uses {@link StringUtils#isBlank(CharSequence)} and behaves accordingly.
   * 
   * @param name the property name
   * @param testConfig the metadata
   * @param errorStream the stream for possible error text.
   * @return {@code true} if the property is missing or blank, {@code false} otherwise. Any
   *         configuration that gets a 'true' value from this method should indicate that it's an
   *         error.
   */
  public static boolean requireNonEmptyProperty(String name, Configuration testConfig,
      PrintWriter errorStream) {
    // A missing property, an empty one and an all-whitespace one are all rejected the same way.
    if (StringUtils.isBlank(SimpleProperties.loadString(testConfig, name))) {
      printRequiredPropertyMissingOrEmpty(errorStream, testConfig.fullyQualify(name));
      return true;
    }

    return false;
  }

  public static void printRequiredPropertyMissing(PrintWriter errorStream, String propName) {
    // A null errorStream lets callers check the property without reporting the error.
    if (errorStream != null)
      errorStream.println("The required property '" + propName + "' is missing.");
  }

  public static void printRequiredPropertyMissingOrEmpty(PrintWriter errorStream, String propName) {
    if (errorStream != null) {
      errorStream
          .println("The required property '" + propName + "' is missing or empty/whitespace.");
    }
  }

  /**
   * Creates a comparator of {@link ConfiguredElement} instances by an integer property.
   * 
   * @param propName the property to extract and use to compare
   * @param defaultValue the default value to use if the property is missing
   * @param descending if {@code true} then there's a flip (inversion) of the value. Useful for
   *        priority where we want to find the highest priority.
   * @return a comparator on the given integer property
   */
  public static final Comparator<ConfiguredElement> getIntegerPropertyComparator(String propName,
      int defaultValue, boolean descending) {
    return new ByIntegerProperty(propName, defaultValue, descending);
  }

  public static final Comparator<ConfiguredElement> getAscendingPriorityOrderComparator() {
    return Comparator.comparingInt(ConfiguredElement::getPriority);
  }

  public static final Comparator<ConfiguredElement> getDescendingPriorityOrderComparator() {
    // Reversing puts the highest priority first. Elements without a priority property use
    // getDefaultPriority(), which is 0 unless a subclass overrides it.
    return getAscendingPriorityOrderComparator().reversed();
  }

  /**
   * Returns the output priority. It is a general representation of priority, used for comparisons and may be used for
   * ordering.
   * 
   * @return the output priority to use for comparison and possibly ordering
   */
  @SDL(ignore = true)
  public int getPriority() {
    return SimpleProperties.loadInt(this.getConfiguration(), ConfiguredElement.PROP_NAME_PRIORITY, getDefaultPriority());
  }

  /**
   * Builds the copy held by settingValues. A null map from the configuration becomes an empty map,
   * so callers can tell "no settings" from a failed computation, which getSettingValues reports as
   * null.
   */
  private final class TemplateSettingValues implements com.google.common.base.Supplier<Map<String,String>> {
    @Override
    public final Map<String, String> get() {
      Map<String, String> map = getConfiguration().getTemplateSettings();
      if (map == null)
        return ImmutableMap.of();

      return ImmutableMap.copyOf(map);
    }
  }

  /**
   * Provides display properties for this object.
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
        // The null case prevents a NullPointerException when the switch runs on a null name.
        // Unknown names return null, which lets withDefaults fall back to the configuration.
        case null, default -> null;
      };
    }

    @Override
    public final String[] getPropertyNames() {
      return new String[] {NAME, DISPLAY_NAME, DISPLAY_NAME_SHORT, DESCRIPTION,
          PROP_NAME_INTERNAL_FILE_PATH};
    }
  }

  /**
   * Memoized copy of the template settings; the inner supplier is non-static, so it reads the
   * configuration of this instance.
   */
  private final Supplier<Map<String, String>> settingValues =
      Suppliers.memoize(new TemplateSettingValues());

  /**
   * {@inheritDoc}.
   * 
   * @throws ConfigurationException if this object has previously been given a configuration.
   */
  @Override
  public void setConfiguration(Configuration config) {
    // The configuration may be set only once. The memoized settingValues and anything derived from
    // the first configuration would go stale if it could be replaced. applyConfiguration does not
    // run this check, so subclasses can still assign through it.
    if (this.config != null) {
      throw new ConfigurationException(
          "Setting configuration " + config + " on " + this + " which already has a Configuration.");
    }

    applyConfiguration(config);
  }

  @Override
  public Configuration getConfiguration() {
    return config;
  }

  public String getName() {
    Configuration useConfig = getConfiguration();
    // A placeholder is used instead of null so that toString, equals and hashCode work before a
    // configuration is set.
    if(useConfig == null)
      return "[no name yet]";
    
    return useConfig.getName();
  }

  public String getDisplayName() {
    return getDisplayNameFromConfigurationOrOther(this::getName);
  }

  public String getShortDisplayName() {
    // The fallback chain is short display name, then display name, then name.
    return getShortDisplayNameFromConfigurationOrOther(this::getDisplayName);
  }

  /**
   * Gets the description.
   * 
   * @return the description or null if there is no description.
   */
  @SDL(includePaths = "locale,plugin,skin")
  public String getDescription() {
    return getDescriptionFromConfiguration();
  }

  /**
   * Whether this is selectable or not.
   * 
   * @return The result of the 'selectable' property on the configuration object when loaded as
   *         boolean via {@link SimpleProperties#loadBoolean(Configuration, String, boolean)} with
   *         the configurationObject as "{@code config}", {@link #SELECTABLE} as "{@code key}" and
   *         {@code true} as "{@code def}".
   */
  @SDL(ignore = true)
  public boolean isSelectable() {
    return SimpleProperties.loadBoolean(getConfiguration(), SELECTABLE, true);
  }

  /**
   * Whether this is browsable or not.
   * 
   * @return The result of the 'browsable' property on the configuration object when loaded as
   *         boolean via {@link SimpleProperties#loadBoolean(Configuration, String, boolean)} with
   *         the configurationObject as "{@code config}", {@link #BROWSABLE} as "{@code key}" and
   *         {@code isSelectable()} as "{@code def}".
   */
  @SDL(ignore = true)
  public boolean isBrowsable() {
    // When "browsable" is unset, it follows "selectable", which itself defaults to true.
    return SimpleProperties.loadBoolean(getConfiguration(), BROWSABLE, isSelectable());
  }

  /**
   * Whether this is editable or not. This returns {@code false} if this comes from a plugin, and
   * otherwise unless:
   * <ol>
   * <li>The {@link Configuration} object from {@link #getConfiguration()} has a setting built on a
   * template (e.g. a non-null value for {@link #getTemplateName()})</li>
   * <li>the property value from {@link #EDITABLE} is loaded via
   * {@link NativeTypeConversion#stringToBoolean(String, boolean)} and the default is {@code true}.
   * This means:
   * <ol>
   * <li>If the property is not set, we have an editable object if we have a template.
   * </ol>
   * </ol>
   * 
   * @return Whether this is editable (from UI)
   */
  @SDL(ignore = true)
  public boolean isEditable() {
    if (this.isFromPlugin()) {
      return false;
    }

    // An element is editable only when its setting values name a template. Without a template the
    // result is false, whatever the "editable" property says. With a template, a missing
    // "editable" value defaults to true.
    Map<String, String> map = getSettingValues();
    if (map != null && map.get(__TEMPLATE) != null) {
      return NativeTypeConversion.stringToBoolean(map.get(EDITABLE), true);
    }

    return false;
  }

  /**
   * @return Whether this object comes from a plugin, as determined by the "__plugin_name" property
   *         existing in the {@link Configuration} object.
   */
  @SDL(ignore = true)
  public boolean isFromPlugin() {
    // This looks only at whether the property exists, so even an empty "__plugin_name" marks the
    // element as coming from a plugin.
    if (this.getConfiguration().hasProperty("__plugin_name")) {
      return true;
    }
    return false;
  }

  /**
   * @return The plugin name, extracted from the {@link Configuration}.
   */
  @SDL(ignore = true)
  public String getPluginName() {
    return this.getConfiguration().getProperty("__plugin_name");
  }

  @SDL(ignore = true)
  public String getPluginRoot() {
    return this.getConfiguration().getProperty("__plugin_root");
  }

  /**
   * @return The template, extracted from the {@link Configuration}, if there is one.
   */
  @SDL(ignore = true)
  public String getTemplateName() {
    Map<String, String> map = getSettingValues();
    return (map != null) ? map.get(__TEMPLATE) : null;
  }

  @SDL(ignore = true)
  public String getPath() {
    return this.getConfiguration().getPath();
  }

  /**
   * The map of setting names to setting values that were used to create this ConfiguredElement.
   * 
   * <p>
   * This is an immutable copy of {@link Configuration#getTemplateSettings()} from
   * {@link #getConfiguration()}, computed once.
   * </p>
   * 
   * @return The map of setting names to setting values or null if it couldn't be computed.
   */
  @SDL(ignore = true)
  public Map<String, String> getSettingValues() {
    // Any exception while building the copy, for example from a null configuration, is reported as
    // null rather than thrown. Callers must therefore check for null, as isEditable and
    // getTemplateName do.
    try {
      return settingValues.get();
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;

    // Equality and hashCode depend only on getName(), so two elements of different classes with
    // the same name are equal. Before a configuration is set, every instance has the name "[no
    // name yet]" and they all compare equal.
    if (other instanceof ConfiguredElement)
      return getName().equals(((ConfiguredElement) other).getName());

    return false;
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }

  @Override
  public int compareTo(ConfiguredElement other) {
    // A null argument sorts after every element, since this returns -1 for it.
    if (other == null)
      return -1;

    // Elements are ordered by display name, then name, then class name, all ignoring case. Two
    // elements that differ only in letter case compare as 0 here but may still be unequal under
    // equals, which is case-sensitive on name.
    int testCompare = String.CASE_INSENSITIVE_ORDER.compare(getDisplayName(), other.getDisplayName());
    if (testCompare != 0)
      return testCompare;

    testCompare = String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
    if (testCompare != 0)
      return testCompare;

    return String.CASE_INSENSITIVE_ORDER.compare(this.getClass().getName(), other.getClass().getName());
  }

  @Override
  public String toString() {
    return defaultToString();
  }

  @SDL(ignore = true)
  public final String defaultToString() {
    StringBuilder ret = new StringBuilder();
    ret.append(getClass().getName());
    ret.append(":");
    ret.append(getName());

    return ret.toString();
  }

  /**
   * Extracts the value from the "about_url" property and creates a new link that (at minimum) uses
   * the URL literal as the displayed text. This will open in a new tab.
   * 
   * @return {@code null} if the URL is {@code null} or whitespace, else the created link (as an
   *         HTML string).
   */
  @SDL(includePaths = "plugin")
  public final String getAboutLink() {
    String url = getConfiguration().getProperty("about_url");
    // A blank URL yields no link. Otherwise the URL serves as both the href and the visible text,
    // and the link opens in a new tab.
    if (StringUtils.isBlank(url))
      return null;

    return StringWriteUtil
        .getPrintedString(out -> HtmlUtil.printLink(out, url, url, ImmutableMap.of("target", "_blank")));
  }

  /**
   * @return A mapping of data defined on this object to properties.
   */
  public GetProperty getDisplayProperties() {
    return new DisplayProperties().withDefaults(getConfiguration());
  }

  /**
   * Imports config data for this object.
   * 
   * @param config the configuration to use
   */
  protected final void applyConfiguration(Configuration config) {
    this.config = config;
  }

  /**
   * This is to help properly set up the defaults of {@code ConfiguredElement} implementations that
   * don't have a {@link Configuration} object.
   * 
   * @param emptyConfigName the name of the empty configuration to use if there is none
   * @return the configuration of this element, or an empty one
   */
  protected final Configuration getConfigurationOrEmptyConfiguration(String emptyConfigName) {
    // The empty configuration is not stored, so this element still has no configuration
    // afterwards, and setConfiguration can still be called.
    if (this.config != null)
      return this.config;
    
    return SimpleProperties.getEmptyConfiguration(emptyConfigName);
  }

  /**
   * The default priority, used if no priority property is in the configuration
   * 
   * @return The result of {@code 0}
   */
  protected int getDefaultPriority() {
    return 0;
  }

  /**
   * Extracts the display name from the configuration of this object. If there is no display name
   * then this returns {@code null}.
   * 
   * @return the display name, if any, in the configuration of this element, or {@code null} if
   *         none.
   */
  protected final String getDisplayNameFromConfiguration() {
    return SimpleProperties.loadString(getConfiguration(), ConfiguredElement.DISPLAY_NAME);
  }

  /**
   * As {@link #getDisplayNameFromConfiguration()} but returns the name from the property
   * {@value ConfiguredElement#DISPLAY_NAME_SHORT}.
   * 
   * @return the short display name, if any, in the configuration of this element, or
   *         {@code null} if none.
   */
  protected String getShortDisplayNameFromConfiguration() {
    return SimpleProperties.loadString(getConfiguration(), ConfiguredElement.DISPLAY_NAME_SHORT);
  }

  /**
   * Extracts the description from the configuration of this object. This uses the property
   * specified by {@link ConfiguredElement#DESCRIPTION}, formatted with the
   * {@link ConfiguredElement#DESCRIPTION_ARG} list if there is one.
   * 
   * @return The description text or null if it is not set
   */
  protected String getDescriptionFromConfiguration() {
    String description = SimpleProperties.loadString(getConfiguration(), ConfiguredElement.DESCRIPTION);
    // Formatting runs only when "description_arg0" exists. A description with no args is returned
    // verbatim, so braces or quotes in it are never parsed as MessageFormat patterns.
    if ((description != null) && getConfiguration().hasProperty(ConfiguredElement.DESCRIPTION_ARG + "0")) {
      ArrayList<String> args = new ArrayList<>();
      // The args are read from DESCRIPTION_ARG plus an index, e.g. description_arg0,
      // description_arg1. The args list stays a list of Strings, so "{0}" in the description is
      // filled with the text of description_arg0.
      SimpleProperties.loadList(getConfiguration(), ConfiguredElement.DESCRIPTION_ARG, args, 2);
      // MessageFormat treats single quotes as escapes, so a formatted description needs doubled
      // quotes to show one literal quote.
      return new MessageFormat(description).format(args.toArray());
    }

    return description;
  }

  /**
   * As {@link #getDisplayNameFromConfiguration()} but returns the result (from the supplier) if
   * this object's display name is {@code null}. <b>Note:</b> this can return {@code null} if the
   * Supplier returns {@code null}!
   * 
   * @param other the supplier of an alternate name if this object's display name is not set.
   * @return the result, as above
   */
  protected final String getDisplayNameFromConfigurationOrOther(Supplier<String> other) {
    return ObjectsUtil.defaultIfNull(getDisplayNameFromConfiguration(), other);
  }

  /**
   * As {@link ConfiguredElement#getDisplayNameFromConfigurationOrOther(Supplier)} but for the
   * short display name.
   * 
   * @param other the supplier of an alternate name if this object's short display name is not set.
   * @return the result, as above.
   */
  protected final String getShortDisplayNameFromConfigurationOrOther(Supplier<String> other) {
    return ObjectsUtil.defaultIfNull(getShortDisplayNameFromConfiguration(), other);
  }

  protected final void appendNameAndPath(StringBuilder ret) {
    ret.append(this.getName());
    ret.append(" (");
    ret.append(this.getPath());
    ret.append(")");
  }

  protected final List<String> getAliasesFromConfiguration() {
    ArrayList<String> aliases = new ArrayList<>();
    SimpleProperties.loadList(getConfiguration(), PROP_NAME_ALIASES, aliases, 1);

    return aliases;
  }

  /**
   * Calls {@link Debug#checkPerformanceIssue} on the {@code Debug.unifiedsearch} log with the
   * parameters listed here; the detail is {@link Objects#toString(Object, String)} of
   * {@code operation} (using {@code ?} as the default) followed by this element.
   * 
   * @param log the log of the caller
   * @param operation the operation that was timed
   * @param scope the scope of the operation
   * @param checker the checker that's been used.
   * @param duration the duration of the operation.
   */
  protected final void checkDuration(NamedLogWriter log, Object operation, Scope scope,
      OperationDurationChecker checker, Duration duration) {

    Debug.checkPerformanceIssue(Debug.unifiedsearch,
        scope,
        checker,
        duration,
        () -> Objects.toString(operation, "?") + " via " + this);
  }
}
