/*
 * Adapts a request context to the GetProperty interface: values are looked up on the context's
 * URL, while the list of names comes from the request's parameter data.
 */
package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.props.GetProperty;

import java.util.Set;

public final class RequestProperties implements GetProperty {
    private final CTractionUrl url;
    private final RequestData data;

    /**
     * Keeps the URL object current at construction, so a later context.setUrl does not change
     * which URL this reads.
     */
    public RequestProperties(Context context) {
        this(context.getUrl(), context.getRequest().getRequestData());
    }

    private RequestProperties(CTractionUrl url, RequestData data) {
        this.url = url;
        this.data = data;
    }

    @Override
    public final String getProperty(String name) {
        return url.getProperty(name);
    }

    @Override
    public final String[] getPropertyNames() {
        // Names are copied into a set, so duplicates collapse.
        @SuppressWarnings("unchecked")
        Set<String> ret = ImmutableSet.copyOf(data.getParameterNames());
        return ret.toArray(new String[ret.size()]);
    }
}
