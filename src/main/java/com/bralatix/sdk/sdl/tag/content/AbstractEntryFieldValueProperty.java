package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract subclass for loading an entry's property values.
 *
 */
public abstract class AbstractEntryFieldValueProperty<T>
  extends Tag {

  /**
   * Instead of using the actual property value this lets you use the filter value instead. The
   * default is false.
   */
  public static final String ATTR_FILTER_MODE = "filter_mode";

  /** Scope property that indicates whether the filter URL should be used. */
  public static final String VAR_SHOULD_FILTER = "entry.field.shouldfilter";

  private static final String PROP_NAME_PROPERTY_TYPE = "property_type";

  /**
   * Feed-entry assembly and email rendering use the current URL generator. Everything else uses
   * the original request URL's generator.
   */
  public static final TractionUrlGenerator getUrlGenerator(Scope scope) {
    return "feedentry_".equals(scope.getContext().getViewAssembly().getConfiguration().getName()) ||
     scope.getCurrentJournalRequest().getRendererSet().isForEmail() ?
        // If in email or encoding a feed we use the current URL generator.
        scope.getCurrentUrlGenerator() :
        // Otherwise we always use the generator based on the original URL.
        scope.getContext().getOriginalUrl().getUrlGenerator();
  }

  /**
   * The type of output
   */
  private final PropertyType propType;

  /**
   * The type of values which may be output.
   */
  public static enum PropertyType
  {
    DISPLAY_VALUE,
    RAW_VALUE,
    //output just the Filter value
    FILTER,
    //output the value in a URL format
    URL,
    //output the Filter value, represented as a URL
    FILTER_URL,
    //output the value, represented as a URL
    NORMAL_URL;

  /**
   * Fails configuration when property_type is blank or does not match a PropertyType name, so a
   * tag can never be built without a type.
   */
  public static final PropertyType loadValidatedPropertyType(Configuration config) {
    String propTypeName = config.getProperty(PROP_NAME_PROPERTY_TYPE);
    if (StringUtils.isBlank(propTypeName)) {
      throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_PROPERTY_TYPE);
    } else {
      PropertyType propType = ObjectsUtil.enumFromString(
              PropertyType.class, propTypeName, null);
      if (propType == null) {
        throw new ConfigurationException("Failed to load a property type corresponding to '" +
            propTypeName + "' from " + config + ".");
      }
      return propType;
    }
  }

  }

  public AbstractEntryFieldValueProperty(Configuration config) {
    super(config);
    // Resolved once at construction, so a bad property_type surfaces when the configuration loads,
    // not when the tag is rendered.
    propType = PropertyType.loadValidatedPropertyType(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // A null value prints nothing at all, not even the "default" attribute. Only a null or blank
    // result from getResult uses the default.
    T currentValue = getCurrentValue(scope);
    if (currentValue == null) {
      // if the value is null, then just punt and print nothing
      return;
    }
    out.print(getPrintValue(scope, currentValue, propType));
  }

  /**
   * template method to return the value that will be output
   *
   * @return value or null if no value should be printed
   */
  protected abstract T getCurrentValue(Scope scope);

  /**
   * returns the String that will be output, including a default
   * value, if appropriate
   */
  private final String getPrintValue(Scope scope, T value, PropertyType propType) {
    String result = getResult(scope, value, propType);
    if (isUndefinedValue(scope, result)) {
      return getDefaultValue(scope);
    } else {
      return result;
    }
  }

  /**
   * template method to return the result, given the calculated value
   *
   * @return String or null if no value should be printed
   */
  protected abstract String getResult(Scope scope, T value, PropertyType propType);

  protected final boolean shouldUseFilterUrl(Scope scope) {
    return scope.getBooleanProperty(VAR_SHOULD_FILTER, false);
  }

  /**
   * A null result always counts as undefined. A blank result counts as undefined only when
   * defaultOnBlank is true; otherwise the blanks are printed as they are.
   */
  private final boolean isUndefinedValue(Scope scope, String value) {
    if (value == null) {
      return true;
    } else if (StringUtils.isBlank(value) && useDefaultOnBlank(scope)) {
      return true;
    } else {
      //the result is defined
      return false;
    }
  }

  private final String getDefaultValue(Scope scope) {
    // When no "default" attribute is set, an undefined value prints the empty string.
    return getAttributeValue("default", scope, "");
  }

  private final boolean useDefaultOnBlank(Scope scope) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue("defaultOnBlank", scope), false);
  }

}
