package com.bralatix.sdk.props;

/**
 * interface to describe a collection of (property name, property value) pairs.
 */
public interface PropertyCollection {
    /**
     * @return the namespace of all property names,
     * or {@code null} if this collection is not organized into a namespace
     */
    public default String getName() {
        return null;
    }

    /**
     * return the fully qualified name for the property name passed in;
     * by default the name is returned unchanged.
     * 
     * @param name the name to fully qualify
     */
    public default String fullyQualify(String name) {
        return name;
    }
    
    /**
     * Each variant returns a collection whose names are scoped under the given prefix or
     * namespace; the overloads with delim choose the separator character placed between the scope
     * and the name.
     */
    public PropertyCollection getPrefix(String pre);
    public PropertyCollection getPrefix(String pre, char delim);
    public PropertyCollection getNamespace(String namespace);
    public PropertyCollection getNamespace(String namespace, char delim);
    
    /**
     * @return a {@code String} representing the content of this configuration.
     */
    @Override
    public String toString();
}
