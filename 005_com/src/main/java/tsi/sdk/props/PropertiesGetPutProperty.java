/*
 * Adapts a java.util.Properties to the GetPutProperty interface, optionally bound to a file that
 * save() writes back. Every name passes through an optional translation map. Values are unpacked
 * as multi-line strings on read and packed on write. An empty string, or the literal "null" on
 * read, can be configured to count as absent. Factories either wrap an existing Properties or load
 * one from a file path.
 */
package tsi.sdk.props;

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

public final class PropertiesGetPutProperty
implements GetPutProperty
{
    // the value of the string in the property file that represents the
    // null value.
    private static final String NULL = "null";

    private final Properties props;
    private final String filePath, comment;
    /**
     * When true, "" reads as null and putting "" removes the key.
     */
    private final boolean emptyIsNull;
    /**
     * Null means names are used unchanged.
     */
    private final Map<String,String> nameTranslations;
    /**
     * When true, a stored literal "null" reads as null; it affects only getProperty.
     */
    private final boolean nullStrIsNull;

    /**
     * Wraps the given Properties without a file path or comment, with emptyIsNull false.
     */
    public static final PropertiesGetPutProperty createInstance(Properties props)
    {
        return (createInstance(props, null, null));
    }

    public static final PropertiesGetPutProperty createInstance(Properties props, String filePath, String comment)
    {
        return (createInstance(props, filePath, comment, false));
    }

    public static final PropertiesGetPutProperty createInstance(Properties props, String filePath, String comment, boolean emptyIsNull)
    {
        return (createInstance(props, filePath, comment, emptyIsNull, null));
    }

    public static final PropertiesGetPutProperty createInstance(Properties props, String filePath, String comment, boolean emptyIsNull, Map<String,String> nameTranslations)
    {
        return (new PropertiesGetPutProperty(props, filePath, comment, emptyIsNull, nameTranslations));
    }

    public static final PropertiesGetPutProperty createInstance(String filePath, boolean force)
    {
        return (createInstance(filePath, null, force));
    }

    /**
     * The file-loading overloads default emptyIsNull to true, while the Properties-wrapping
     * overloads default it to false.
     */
    public static final PropertiesGetPutProperty createInstance(String filePath, String comment, boolean force)
    {
        return (createInstance(filePath, comment, force, true));
    }

    /**
     * If loading throws IOException, this returns null unless force is set. With force it still
     * returns an instance over loadedProps, so later puts can be saved to filePath.
     */
    public static final PropertiesGetPutProperty createInstance(String filePath, String comment, boolean force, boolean emptyIsNull)
    {
        boolean success;
        final Properties loadedProps;

        success = false;
        loadedProps = new Properties();
        try {
            PropertiesUtil.loadPropertiesAllowError(loadedProps, new File(filePath));
            success = true;
        } catch (IOException e) {
            success = false;
        }
        if (!success && !force)
            return (null);
        else
            return (new PropertiesGetPutProperty(loadedProps, filePath, comment, emptyIsNull, null));
    }

    private PropertiesGetPutProperty(Properties props, String filePath, String comment, boolean emptyIsNull, Map<String,String> nameTranslations)
    {
        this(props, filePath, comment, emptyIsNull, nameTranslations, false);
    }

    public PropertiesGetPutProperty(Properties props, String filePath, String comment, boolean emptyIsNull, Map<String,String> nameTranslations, boolean nullStrIsNull)
    {
        this.props = props;
        this.filePath = filePath;
        this.comment = comment;
        this.emptyIsNull = emptyIsNull;
        this.nameTranslations = nameTranslations;
        this.nullStrIsNull = nullStrIsNull;
    }

    public final void save()
    throws IOException
    {
        this.save(this.filePath, this.comment);
    }

    /**
     * Does nothing if no Properties is wrapped. A false result from saveProperties is only logged,
     * not thrown.
     */
    public final void save(String filePath, String comment)
    throws IOException
    {
        final File file;

        if (this.props != null) {
            file = new File(filePath);
            if (PropertiesUtil.saveProperties(this.props, file, comment, Debug.log))
                Debug.log.println("Successfully updated the properties file " + file + " (" + this.props.size() + " properties).");
            else
                Debug.logWarning("Failed to successfully update the properties file " + file + "(" + this.props.size() + " properties).");
        }
        return;
    }

    // The not-for-getProperty() raw getter method.
    //
    public final String getRaw(String name)
    {
        final String raw;

        name = translateName(name);
        raw = this.props.getProperty(name);
        // Unlike getProperty, this does no unpacking and no "null"-string check; only emptyIsNull
        // applies. Example: with emptyIsNull set, a stored "" yields null.
        if (raw != null) {
            if (!this.emptyIsNull || !raw.equals(""))
                return (raw);
            else
                return (null);
        } else
            return (null);
    }

    /**
     * Get all names of stored properties.
     *
     */
    public String[] getPropertyNames()
    {
        // Names come back as stored, after translation, not in the caller's untranslated form.
        if(null!=this.props) {
            final Set<Object> propsKeySet = this.props.keySet();
            return propsKeySet.toArray(new String[propsKeySet.size()]);
        }
        return new String[0];
    }

    /**
     * Checks run in this order: a missing key, then "" when emptyIsNull is set, then "null" when
     * nullStrIsNull is set, each giving null. Any other value is unpacked.
     */
    public final String getProperty(String name)
    {
        final String raw;

        name = translateName(name);
        raw = this.props.getProperty(name);

        if (raw == null)
            return (null);

        if (this.emptyIsNull && raw.equals(""))
            return (null);

        if(this.nullStrIsNull && NULL.equals(raw))
            return (null);

        return (PropertyPackerUtil.unpackMultiLineString(this.props.getProperty(name)));
    }
    /**
     * Both a null value and "" with emptyIsNull set remove the key rather than storing anything.
     * Other values are packed before storing.
     */
    public final void putProperty(String name, String value)
    {
        name = translateName(name);
        if (this.emptyIsNull && "".equals(value))
            value = null;

        if (value != null)
            this.props.put(name, PropertyPackerUtil.packMultiLineString(value));
        else
            this.props.remove(name);
    }

    public String toString()
    {
        return("PropertiesGetPutProperty: "+this.props.toString());
    }

    /**
     * Names with no entry in the map pass through unchanged.
     */
    private final String translateName(String name)
    {
        if (this.nameTranslations == null)
            return (name);
        else
            return (ObjectUtils.defaultIfNull(this.nameTranslations.get(name), name));
    }
}
