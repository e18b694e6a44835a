/*
 * Wraps the JNDI attribute set of one directory entry, along with the entry's name and the
 * attribute names that were requested, and serves it as string properties. Single-value lookups
 * return the first stored value, with byte arrays decoded as UTF-8 and other values converted with
 * toString. Multi-value lookups copy every value into a caller's collection or into a new ordered
 * set. The lookups check isValid first, so an instance built with null attributes answers with
 * null, false or an empty set. Naming errors are logged and become null, false or empty results
 * instead of being thrown.
 */
package com.bralatix.admin.ldap;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.props.GetProperties;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class LdapAttributes implements GetProperty, GetProperties<String> {

    /**
     * Returned unchanged by both getDistinguishedName and getLdapName.
     */
    private final String name;
    private final Attributes attributes;
    /**
     * May be null, which isRequested treats as nothing requested.
     */
    private final String[] requested;

    public LdapAttributes(String name, Attributes attributes, String[] requested) {
        this.name = name;
        this.attributes = attributes;
        this.requested = requested;
    }

    public LdapAttributes(String ldapName, SearchResult found, String[] requested) {
        // The search result must be non-null, since its attributes are read here.
        this(ldapName, found.getAttributes(), requested);
    }

    @Override
    public String getProperty(String propertyName) {
        if (propertyName == null || !isValid()) {
            return null;
        }

        Attribute attribute = attributes.get(propertyName);
        // An attribute that exists with no values is reported as null, the same as a missing one.
        if (attribute == null || attribute.size() == 0) {
            return null;
        }

        try {
            // Takes a single value, so any further values of a multi-valued attribute are ignored
            // here.
            Object value = attribute.get();
            if (value instanceof byte[]) {
                byte[] rawBytes = (byte[]) value;
                // For example, the bytes 0x68 0x69 become "hi".
                return new String(rawBytes, StandardCharsets.UTF_8); // convert data assumed to be UTF-8 encoded
            } else if (value == null) {
                return null; // treat as if it was not found
            } else {
                return value.toString();
            }
        } catch (NamingException e) {
            Debug.logError(e, "LdapAttributes.getProperty encountered a problem");
            return null;
        }
    }

    @Override
    public final Set<String> getPropertyNames() {
        if (!isValid()) {
            // A fresh mutable set is returned, so callers may add to it without affecting other
            // results.
            return new LinkedHashSet<>();
        }
        return attributes()
                .map(Attribute::getID)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean getProperties(String propertyName, Collection<? super String> sink) {
        if (propertyName == null || sink == null || !isValid()) {
            // False means no lookup was done; a missing attribute still returns true.
            return false;
        }

        try {
            Attribute attribute = attributes.get(propertyName);
            // A missing attribute gives a size of 0, so the loop is skipped and the sink is left
            // unchanged.
            int attributeSize = attribute != null ? attribute.size() : 0;
            for (int i = 0; i < attributeSize; i++) {
                Object value = attribute.get(i);
                String stringValue;
                if (value instanceof byte[]) {
                    byte[] rawBytes = (byte[]) value;
                    stringValue = new String(rawBytes, StandardCharsets.UTF_8); // convert data assumed to be UTF-8 encoded
                } else {
                    stringValue = value.toString();
                }
                // If reading a later value fails, values already added stay in the sink even
                // though false is returned.
                sink.add(stringValue);
            }
            return true;
        } catch (NamingException e) {
            Debug.logError(e, "LdapAttributes.getProperties encountered an error");
            return false;
        }
    }

    public boolean isRequested(String attributeName) {
        if (requested == null) {
            return false;
        }
        for (String s : requested) {
            // Case-insensitive, so "CN" matches a requested "cn".
            if (s.equalsIgnoreCase(attributeName)) {
                return true;
            }
        }
        return false;
    }

    public String getDistinguishedName() {
        return name;
    }

    public String getLdapName() {
        return name;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Attribute get(String attributeName) {
        // Null both when there are no attributes and when the named attribute is absent.
        return isValid() ? attributes.get(attributeName) : null;
    }

    /*
     * Returns the first value of the attribute as stored, without converting it to a String.
     */
    public final Object getRawProperty(String propertyName) {
        if (propertyName == null || !isValid()) {
            return null;
        }

        Attribute thisAttribute = this.attributes.get(propertyName);
        if (thisAttribute == null || thisAttribute.size() == 0) {
            return null;
        }

        try {
            return thisAttribute.get();
        } catch (NamingException e) {
            Debug.logWarning(Debug.extidentity, e, "There was a problem evaluating an LDAP Attribute");
            return null;
        }
    }

    public boolean isValid() {
        // Only the attribute set is checked; a null name or null requested array still counts as
        // valid.
        return attributes != null;
    }

    public Set<String> getAsSet(String attributeName) {
        Attribute attr = get(attributeName);

        if (attr == null) {
            return ImmutableSet.of();
        }

        try {
            NamingEnumeration attrValues = attr.getAll();

            // Values that are collections or arrays are flattened, and duplicates collapse; for
            // example, the values "a" and ["b", "a"] give {"a", "b"}.
            Set<String> results = new LinkedHashSet<>();
            while (attrValues.hasMore()) {
                Object nextValue = attrValues.next();
                if (nextValue != null) {
                    if (nextValue instanceof Collection) {
                        for (Object one : (Collection<?>) nextValue) {
                            // Objects.toString turns a null element inside a collection or array
                            // into the string "null", while null top-level values are skipped.
                            results.add(Objects.toString(one));
                        }
                    } else if (nextValue instanceof Object[]) {
                        for (Object one : ((Object[]) nextValue)) {
                            results.add(Objects.toString(one));
                        }
                    } else {
                        results.add(Objects.toString(nextValue));
                    }
                }
            }
            return results;

        } catch (NamingException e) {
            Debug.logError(e, "Failed to retrieve multiple values from " + attributeName + " attribute " + attr);
        }
        // Missing attributes and errors give an immutable empty set, but success gives a mutable
        // one, so callers cannot rely on being able to modify the result.
        return ImmutableSet.of();
    }

    private final Stream<Attribute> attributes() {
        // Streams the attributes in enumeration order
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(Iterators.forEnumeration(attributes.getAll()),
                                                                        Spliterator.ORDERED), false);
    }
}
