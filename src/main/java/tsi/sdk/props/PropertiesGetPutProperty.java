/*
 * Adapts a java.util.Properties to the GetPutProperty interface, optionally bound to a file path
 * and comment used by save. Every read or write first maps the name through an optional
 * translation table. Values are packed on write and unpacked on read with PropertyPackerUtil so
 * multi-line strings survive the flat format. With emptyIsNull, empty strings read as absent and
 * writing one removes the key; with nullStrIsNull, the literal text in NULL also reads as absent.
 * The Properties-based factories default emptyIsNull to false, while the file-based ones default
 * it to true.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.AbstractMapGetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public final class PropertiesGetPutProperty implements GetPutProperty {

  /**
   * Matched only when nullStrIsNull is on.
   */
  private static final String NULL = "null";

  private final Properties props;
  private final String filePath;
  private final String comment;
  private final boolean emptyIsNull;
  private final Map<String, String> nameTranslations;
  private final boolean nullStrIsNull;

  public static final PropertiesGetPutProperty createInstance(Properties props) {
    return createInstance(props, null, null);
  }

  public static final PropertiesGetPutProperty createInstance(Properties props, String filePath,
      String comment) {
    return createInstance(props, filePath, comment, false);
  }

  public static final PropertiesGetPutProperty createInstance(Properties props, String filePath,
      String comment, boolean emptyIsNull) {
    return createInstance(props, filePath, comment, emptyIsNull, null);
  }

  public static final PropertiesGetPutProperty createInstance(Properties props, String filePath,
      String comment, boolean emptyIsNull, Map<String, String> nameTranslations) {
    return new PropertiesGetPutProperty(
        props, filePath, comment, emptyIsNull, nameTranslations);
  }

  public static final PropertiesGetPutProperty createInstance(String filePath, boolean force) {
    return createInstance(filePath, null, force);
  }

  public static final PropertiesGetPutProperty createInstance(
      String filePath, String comment, boolean force) {
    return createInstance(filePath, comment, force, true);
  }

  /**
   * Loads the file into a new Properties before building the instance.
   */
  public static final PropertiesGetPutProperty createInstance(String filePath,
      String comment, boolean force, boolean emptyIsNull) {
    Properties p = new Properties();
    // without force, a file that cannot be loaded yields no instance
    boolean success;
    try {
      PropertiesUtil.loadPropertiesAllowError(p, new File(filePath));
      success = true;
    } catch (IOException e) {
      success = false;
    }
    // Example: an unreadable file with force false returns null, so callers must check; with force
    // true the instance wraps p as it stands after the failed load.
    if (!success && !force) { return null; }
    return new PropertiesGetPutProperty(p, filePath, comment, emptyIsNull, null);
  }

  private PropertiesGetPutProperty(Properties props, String filePath,
      String comment, boolean emptyIsNull, Map<String, String> nameTranslations) {
    // Every factory leaves nullStrIsNull false; only the public constructor can turn it on.
    this(props, filePath, comment, emptyIsNull, nameTranslations, false);
  }

  public PropertiesGetPutProperty(Properties props, String filePath,
      String comment, boolean emptyIsNull, Map<String, String> nameTranslations,
      boolean nullStrIsNull) {
    this.props = props;
    this.filePath = filePath;
    this.comment = comment;
    this.emptyIsNull = emptyIsNull;
    this.nameTranslations = nameTranslations;
    this.nullStrIsNull = nullStrIsNull;
  }

  public final void save() throws IOException {
    save(filePath,comment);
  }

  public final void save(String filePath, String comment) throws IOException {
    if (props != null) {
      File file = new File(filePath);
      // A false return is only logged as a warning, not thrown.
      if (PropertiesUtil.saveProperties(props, file, comment, Debug.log)) {
        Debug.log.println("Successfully updated the properties file " + file + " (" + props.size()
            + " properties).");
      } else {
        Debug.logWarning("Failed to successfully update the properties file " + file + "("
            + props.size() + " properties).");
      }
    }
  }

  public final String getRaw(String name) {
    // Returns the stored text without unpacking and without the nullStrIsNull check; only the
    // emptyIsNull rule applies.
    name = translateName(name);
    String r = props.getProperty(name);
    if (r != null && (!emptyIsNull || !r.isEmpty())) { return r; }
    return null;
  }

  @Override
  public Set<String> getPropertyNames() {
    if (props == null) return ImmutableSet.of();
    // These are the stored, already translated names, not the names callers pass in.
    return AbstractMapGetProperty.keysToStrings(props.keySet());
  }

  @Override
  public final String getProperty(String name) {
    name = translateName(name);
    String r = props.getProperty(name);
    if (r == null) { return null; }
    if (emptyIsNull && r.isEmpty()) { return null; }
    if (nullStrIsNull && NULL.equals(r)) { return null; }
    return PropertyPackerUtil.unpackMultiLineString(props.getProperty(name));
  }

  @Override
  public final void putProperty(String name, String value) {
    name = translateName(name);
    // Example: with emptyIsNull on, putting "" removes the key instead of storing an empty value.
    if (emptyIsNull && "".equals(value)) {
      value = null;
    }
    if (value != null) {
      props.put(name, PropertyPackerUtil.packMultiLineString(value));
    } else {
      // Properties cannot hold a null value, so null means removal.
      props.remove(name);
    }
  }

  @Override
  public String toString() {
    return "PropertiesGetPutProperty: " + props.toString();
  }

  private final String translateName(String name) {
    if (nameTranslations == null) return name;
    // Unmapped names pass through unchanged; a table mapping "a" to "b" turns "a" into "b" and
    // leaves "c" as "c".
    return ObjectUtils.getIfNull(nameTranslations.get(name), name);
  }

}
