package com.bralatix.sdk.props;

import java.util.Objects;

/**
 * A {@link PropertyNameMapper} for the two usual mappings: a namespace, where the published name
 * "name" stands for the property "space" + separator + "name", and a prefix, its inverse, where the
 * property "name" is published as "space" + separator + "name". Also holds the static helpers that
 * build namespaced names.
 */
public final class SimplePropertyNameMapper implements PropertyNameMapper {

    /** The separator between a namespace and a name unless another is given. */
    public static final char DEFAULT_SEPARATOR = '_';

    /**
     * The name within the namespace; a null space leaves the name as it is and a null name gives
     * the space itself.
     */
    public static final String ns(String space, String name) {
        return ns(space, name, DEFAULT_SEPARATOR);
    }

    public static final String ns(String space, String name, char sep) {
        if (space == null) return name;
        if (name == null) return space;
        return space + sep + name;
    }

    /** The parts joined as nested namespaces, e.g. [a, b, c] gives "a_b_c"; null parts are skipped. */
    public static final String ns(Iterable<String> parts) {
        String ret = null;
        for (String part : parts) {
            if (part != null) ret = ns(ret, part);
        }
        return ret;
    }

    /** The name in the default namespace ("default"). */
    public static final String defaultNs(String name) {
        return ns(DEFAULT_NAMESPACE, name);
    }

    /** The namespace used by {@link #defaultNs(String)}. */
    public static final String DEFAULT_NAMESPACE = "default";

    public static final SimplePropertyNameMapper getNamespaceInstanceWithDefaultSeparator(String space) {
        return getNamespaceInstanceWithSeparator(space, DEFAULT_SEPARATOR);
    }

    public static final SimplePropertyNameMapper getNamespaceInstanceWithSeparator(String space, char sep) {
        return new SimplePropertyNameMapper(space, sep, true);
    }

    public static final SimplePropertyNameMapper getPrefixInstanceWithDefaultSeparator(String prefix) {
        return getPrefixInstanceWithSeparator(prefix, DEFAULT_SEPARATOR);
    }

    public static final SimplePropertyNameMapper getPrefixInstanceWithSeparator(String prefix, char sep) {
        return new SimplePropertyNameMapper(prefix, sep, false);
    }

    private final String space;
    private final char sep;
    /** true: the space is added to published names; false: it is removed from them. */
    private final boolean namespace;

    private SimplePropertyNameMapper(String space, char sep, boolean namespace) {
        this.space = space;
        this.sep = sep;
        this.namespace = namespace;
    }

    /** Adds the space to a name. */
    private String add(String name) {
        return ns(space, name, sep);
    }

    /** Removes the space from a name, or null when the name is not in the space. */
    private String strip(String name) {
        if (space == null || name == null) return name;
        String start = space + sep;
        if (name.startsWith(start)) return name.substring(start.length());
        return null;
    }

    @Override
    public String getPropertyName(String name) {
        return namespace ? add(name) : strip(name);
    }

    @Override
    public String getPublishedName(String name) {
        return namespace ? strip(name) : add(name);
    }

    @Override
    public boolean isInverseOf(PropertyNameMapper mapper) {
        if (!(mapper instanceof SimplePropertyNameMapper)) return false;
        SimplePropertyNameMapper other = (SimplePropertyNameMapper) mapper;
        return other.namespace != this.namespace && other.sep == this.sep && Objects.equals(other.space, this.space);
    }

    @Override
    public String toString() {
        return (namespace ? "namespace " : "prefix ") + space + sep;
    }
}
