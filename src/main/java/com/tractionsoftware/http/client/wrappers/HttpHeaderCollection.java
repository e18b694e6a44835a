package com.tractionsoftware.http.client.wrappers;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * An ordered, modifiable list of HTTP headers. Header names are kept lower-cased (HttpRequestBuilder's stores
 * compare them so) and matched ignoring case; a name may occur several times.
 */
public final class HttpHeaderCollection {

    /**
     * One header: a name and a value.
     */
    public static final class Header {

        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = Objects.requireNonNull(name).toLowerCase(Locale.ROOT);
            this.value = value;
        }

        public final String getName() {
            return this.name;
        }

        public final String getValue() {
            return this.value;
        }

        @Override
        public final String toString() {
            return this.name + ": " + this.value;
        }
    }

    public static final HttpHeaderCollection createEmptyInstance() {
        return new HttpHeaderCollection();
    }

    /**
     * A collection holding copies of the given headers, in order.
     */
    public static final HttpHeaderCollection createInstance(Collection<Header> headers) {
        final HttpHeaderCollection ret = new HttpHeaderCollection();
        if (headers != null) {
            ret.headers.addAll(headers);
        }
        return ret;
    }

    /**
     * A collection holding, for each name of the map, a header for each of its values.
     */
    public static final HttpHeaderCollection createInstance(Map<String, ? extends Collection<String>> name2values) {
        final HttpHeaderCollection ret = new HttpHeaderCollection();
        if (name2values != null) {
            name2values.forEach((name, values) -> {
                for (String value : values) {
                    ret.add(name, value);
                }
            });
        }
        return ret;
    }

    private final List<Header> headers = new ArrayList<Header>();

    private HttpHeaderCollection() {
    }

    /** All headers, in order; the list can't be modified. */
    public final List<Header> all() {
        return Collections.unmodifiableList(this.headers);
    }

    /** The values of the headers of the given name, in order; empty if there is none. */
    public final List<String> getValues(String name) {
        final List<String> ret = new ArrayList<String>();
        for (Header h : this.headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                ret.add(h.getValue());
            }
        }
        return ret;
    }

    /** The value of the first header of the given name, or null if there is none. */
    public final String getFirstValue(String name) {
        for (Header h : this.headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h.getValue();
            }
        }
        return null;
    }

    /** Appends a header. */
    public final void add(String name, String value) {
        add(new Header(name, value));
    }

    public final void add(Header header) {
        this.headers.add(Objects.requireNonNull(header));
    }

    /** Replaces all headers of the header's name with this one. */
    public final void set(String name, String value) {
        set(new Header(name, value));
    }

    public final void set(Header header) {
        clear(header.getName());
        add(header);
    }

    /** Removes all headers of the given name. */
    public final void clear(String name) {
        this.headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
    }

    /** Prints each header as a "Name: value" line ending with a line feed. */
    public final void printHttp(PrintWriter out) {
        for (Header h : this.headers) {
            out.print(h.getName());
            out.print(": ");
            out.print(h.getValue());
            out.print('\n');
        }
    }

    @Override
    public final String toString() {
        return this.headers.toString();
    }
}
