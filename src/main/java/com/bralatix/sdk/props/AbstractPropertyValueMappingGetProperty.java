/*
 * Wraps a GetProperty so that every value read through it, including through its defaults and
 * locals views, is passed with its property name to a read mapper, while property names come back
 * unmapped. The constructor passes BI_VALUE_IDENTITY as the write mapper, as this view has no put
 * method.
 */
package com.bralatix.sdk.props;

import java.util.Set;
import java.util.function.BiFunction;

public abstract class AbstractPropertyValueMappingGetProperty<G extends GetProperty>
extends AbstractPropertyValueMappingPropertyCollection<GetProperty>
implements GetProperty
{
public AbstractPropertyValueMappingGetProperty(final G props, final BiFunction<String, String, String> readValueMapper)
  {
    super(props, readValueMapper, BI_VALUE_IDENTITY);
  }


@Override
public final String getProperty(final String propName)
  {
    return readNameValueMapper.apply(propName, props.getProperty(propName));
  }


@Override
public final Set<String> getPropertyNames()
  {
    return props.getPropertyNames();
  }


@Override
public final String getLocalProperty(final String propName)
  {
    return readNameValueMapper.apply(propName, props.getLocalProperty(propName));
  }


@Override
public final GetProperty getDefaults()
  {
    // Defaults and locals are wrapped again with the same read mapper, so values read through them
    // are mapped just like direct reads.
    return PropertyValueMappingGetProperty.applyPropertyValueTransformer(props.getDefaults(), readNameValueMapper);
  }


@Override
public final GetProperty getLocals()
  {
    return PropertyValueMappingGetProperty.applyPropertyValueTransformer(props.getLocals(), readNameValueMapper);
  }
}
