package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Display an Application Configuration value, as defined in the ConfigProvider used. <p>
 *
 * The ConfigProvider is looked up through this taglib's Configuration,
 * using the "configprovider" value.
  */
public class ConfigValue extends ConfigTag
{
    /**
     * The name of the property to look up; falls back to the "name"
     * value of the tag's Configuration.
     **/
    public static final String ATTR_NAME = "name";

    /** An optional default value must the GetProperty not contain a key for the property name. */
    public static final String ATTR_DEFAULT = "default";

    /** Set to the attribute "urldecode" to "true" to url-decode the value before printing. */
    public static final String ATTR_DECODE = "urldecode";

    public ConfigValue(final Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(final Scope scope, final PrintWriter pw) throws IOException
    {
        // A null GetProperty logs a warning and prints nothing, instead of falling back to the
        // default value.
        final GetProperty getProp = this.get(scope);

        if (getProp == null)
        {
            logMissingObjectWarning(scope, GetProperty.class);
        }
        else
        {
            printIfNotEmpty(pw, this.getValue(scope, getProp, this.getName(scope)));
        }
    }

    protected final String getValue(final Scope scope)
    {
        final GetProperty getProp = this.get(scope);

        // Unlike eval, a null GetProperty returns null silently, without logging.
        return (getProp != null) ? this.getValue(scope, getProp, this.getName(scope)) : null;
    }

    protected String getName(final Scope scope)
    {
        // The tag attribute wins over the Configuration "name" value; both absent gives a null
        // name, which yields the default.
        final String attrName = this.getAttributeValue(ATTR_NAME, scope, null);

        if (attrName != null)
        {
            return attrName;
        }

        final Configuration config = this.getConfiguration();

        return SimpleProperties.loadString(config, ATTR_NAME, null);
    }

    /**
     * Override point for subclasses; the base behaviour is lookup with default fallback.
     */
    protected String getValue(final Scope scope, final GetProperty getProp, final String name)
    {
        return this.getValueOrDefault(scope, getProp, name);
    }

    protected final String getValueOrDefault(final Scope scope, final GetProperty getProp, final String name)
    {
        if (name == null)
        {
            return this.getDefaultValue(scope, getProp);
        }

        final String value = SimpleProperties.loadString(getProp, name);

        if (value == null)
        {
            // A default value is returned as given, never url-decoded; only a found value is
            // decoded.
            return this.getDefaultValue(scope, getProp);
        }

        return this.shouldApplyUrlDecoding(scope) ? UrlUtil.getUrlDecoded(value) : value;
    }

    protected String getDefaultValue(final Scope scope, final GetProperty getProp)
    {
        return this.getAttributeValue(ATTR_DEFAULT, scope, null);
    }

    protected boolean shouldApplyUrlDecoding(final Scope scope)
    {
        // Absent or unparseable "urldecode" counts as false.
        return NativeTypeConversion.stringToBoolean(this.getAttributeValue(ATTR_DECODE, scope), false) ? true : false;
    }
}
