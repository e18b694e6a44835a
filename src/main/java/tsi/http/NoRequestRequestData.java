/*
 * Supplies request data when there is no HTTP servlet request. Parameter reads and writes go
 * through the property store handed to the superclass, cookies come from a name-to-value map, and
 * headers come from a header collection. createInstance starts all three empty, with HashMap
 * backing for parameters and cookies. Servlet path and path info are fixed at "/", so callers that
 * split a path always see the root.
 */
package tsi.http;

import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.StaticForwardingGetPutProperty;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides simplified request data for use without an HTTP servlet request.
 */
public final class NoRequestRequestData extends StaticForwardingGetPutProperty implements RequestData {
    
    /**
     * @return A new RequestData instance.
     */
    public static final NoRequestRequestData createInstance() {
        return new NoRequestRequestData(
                SimpleProperties.asGetPutProperty(new HashMap<>()),
                new HashMap<>(),
                HttpHeaderCollection.createEmptyInstance());
    }
    
    /**
     * Held as given, not copied, so changes the caller makes to the map later show up in
     * getCookieValue; an absent name gives null.
     */
    private final Map<String, String> cookies;
    private final HttpHeaderCollection headers;
    
    /**
     * Creates a new NoRequestRequestData instance.
     * @param props The parameter properties.
     * @param cookies The cookie values by name.
     * @param headers The request headers.
     */
    public NoRequestRequestData(
            final GetPutProperty props,
            final Map<String, String> cookies,
            final HttpHeaderCollection headers) {
        super(props);
        this.cookies = cookies;
        this.headers = headers;
    }
    
    @Override
    public final String getValue(final String param) {
        return getProperty(param);
    }
    
    @Override
    public final void setValue(String name, final String value) {
        putProperty(name, value);
    }
    
    @Override
    public final String getCookieValue(final String cookie) {
        return this.cookies.get(cookie);
    }
    
    @Override
    public final String getHeaderValue(final String header) {
        // Only the first value of a repeated header is returned.
        return this.headers.getFirstValue(header);
    }
    
    @Override
    public final String findTrigger() {
        // The trigger search is given the same parameter names that getParameterNames yields, with
        // this object supplying their values.
        return DataParser.findTrigger(getParameterNames(), this);
    }

    @Override
    public final Iterator<String> getParameterNames() {
        return getPropertyNames().iterator();
    }

    /**
     * @return {@code "/"}.
     */
    @Override
    public final String getServletPath() {
        return "/";
    }
    
    /**
     * @return {@code "/"}.
     */
    @Override
    public final String getPathInfo() {
        return "/";
    }
}
