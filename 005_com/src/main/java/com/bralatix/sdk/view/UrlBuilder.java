/*
 * Builds a URL in a StringBuilder and appends query parameters to it. The flag
 * waitingForFirstParameter chooses the separator: '?' before the first parameter and '&' before
 * each later one. asPutProperty wraps the builder so that any code writing properties turns each
 * key and value into a parameter.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.StringUtils;

public class UrlBuilder {
    protected final StringBuilder sb;
    protected boolean waitingForFirstParameter = true;

    public UrlBuilder() {
        this.sb = new StringBuilder();
    }

    public UrlBuilder(String base) {
        this.sb = new StringBuilder(base);
        // A base such as "/view?x=1" already holds a query, so later parameters start with '&'. A
        // base such as "/view" waits for '?'.
        this.waitingForFirstParameter = base.indexOf('?') < 0;
    }

    public final void append(String s) {
        sb.append(s);
    }

    public void addFragment(String frag) {
        if (frag != null) {
            sb.append('#');
            sb.append(frag);
        }
    }

    public void printParam(String name, String value, boolean encode) {
        // A null value writes nothing and leaves the separator state alone. On an empty builder,
        // printParam("a", null, true) followed by printParam("b", "1", true) gives "?b=1".
        if (value != null) {
            sb.append(waitingForFirstParameter ? '?' : '&');

            if (encode) {
                UrlUtil.printUrlEncoding(sb, name);
            } else {
                // Without encoding, only '&' is escaped to %26, so other reserved characters such
                // as '=' or '#' are written exactly as given.
                sb.append(StringUtils.replace(name, "&", "%26"));
            }

            sb.append('=');

            if (encode) {
                UrlUtil.printUrlEncoding(sb, value);
            } else {
                sb.append(StringUtils.replace(value, "&", "%26"));
            }

            this.waitingForFirstParameter = false;
        }
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    /**
     * Returns this {@code UrlBuilder} as {@link PutProperty} so that each
     * property put is appended as a URL parameter.
     * 
     * @param encode whether keys and values are URL-encoded.
     * @return a {@code PutProperty} backed by this {@code UrlBuilder}.
     */
    public final PutProperty asPutProperty(final boolean encode) {
        return new PutProperty() {
            public final String getName() {
                return "URL builder";
            }

            public final void putProperty(String key, String value) {
                printParam(key, value, encode);
            }
        };
    }
}
