/*
 * Wraps a GetPutProperty so values read pass through the read mapper and values written pass
 * through the write mapper before reaching the wrapped store, each mapper receiving the property
 * name along with the value. Property names pass through unmapped.
 */
package com.bralatix.sdk.props;

import java.util.Set;
import java.util.function.BiFunction;

public abstract class AbstractPropertyValueMappingGetPutProperty<G extends GetPutProperty>
extends AbstractPropertyValueMappingPropertyCollection<G>
implements GetPutProperty
{
public AbstractPropertyValueMappingGetPutProperty(final G props,
    final BiFunction<String, String, String> readNameValueMapper, final BiFunction<String, String, String> writeNameValueMapper)
  {
    super(props, readNameValueMapper, writeNameValueMapper);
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
public final void putProperty(final String name, final String val)
  {
    // The write mapper runs before storing, so a later read returns the read mapper applied to the
    // write mapper's output.
    props.putProperty(name, writeNameValueMapper.apply(name, val));
  }
}
