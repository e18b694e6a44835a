package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.props.GetProperty;

import java.util.Set;

/**
 * Can be used to obtain a unified view of the properties associated with the request
 * and URL.
 */
public final class RequestProperties implements GetProperty {
  private final CTractionUrl url;
  private final RequestData data;

  /**
   * Convenience constructor.
   *
   * @param context All the relevant request properties should be accessible
   *        from this argument alone.
   */
  public RequestProperties(Context context) {
    this(context.getUrl(), context.getRequest().getRequestData());
  }


  /**
   * Constructor for the RequestProperties.
   *
   * @param url The URL from which properties will be obtained.
   *
   * @param data The request data from which property names will be obtained.
   */
  private RequestProperties(CTractionUrl url, RequestData data) {
    super();
    this.url = url;
    this.data = data;
  }

  /**
   * {@inheritDoc}
   * <p>
   * The properties are read from the URL object.
   */
  @Override
  public final String getProperty(String name) {
    return this.url.getProperty(name);
  }

  /**
   * {@inheritDoc}
   * <p>
   * The parameter names of the request data are returned.
   */
  @Override
  public final Set<String> getPropertyNames() {
    return ImmutableSet.copyOf(this.data.getParameterNames());
  }
}
