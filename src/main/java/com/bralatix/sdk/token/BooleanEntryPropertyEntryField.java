/*
 * Supplies the Boolean hooks of AbstractEntryPropertyEntryField. Property text and search terms
 * both convert through NativeTypeConversion.stringToBoolean, falling back to the configured
 * "default_value", and values are wrapped in BooleanValue.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.StringUtils;

public final class BooleanEntryPropertyEntryField extends AbstractEntryPropertyEntryField<Boolean>
{
    private static final String PROP_NAME_DEFAULT_VALUE = "default_value";

    public BooleanEntryPropertyEntryField(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue)
    {
        // Blank terms stay plain string search values. Any other term uses the same conversion as
        // property text, so an unrecognized term becomes the configured default.
        if (StringUtils.isBlank(filterSearchTermValue))
        {
            return createSimpleStringSearchValue(filterSearchTermValue);
        }
        return new SimpleStaticValue<Boolean>(getSingleObject(filterSearchTermValue));
    }

    @Override
    protected final String getDefaultDiffFormatSdlTemplateSpecification()
    {
        return "com.bralatix.sdl.token.feedsummary#format-yesno";
    }

    @Override
    protected final boolean differenceAsList()
    {
        // A Boolean property holds one value, so its difference is not shown as a list.
        return false;
    }

    @Override
    protected final Value<Boolean> createValue(Boolean object)
    {
        return new BooleanValue(object);
    }

    @Override
    protected final Boolean getSingleObject(String text)
    {
        // The default is read from the configuration on every conversion.
        return NativeTypeConversion.stringToBoolean(text, getDefaultValue());
    }

    private final boolean getDefaultValue()
    {
        return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_NAME_DEFAULT_VALUE);
    }
}
