/*
 * Wraps the JNDI attribute set of one directory entry together with the entry's name and the
 * attribute names a caller asked for, and reads values back as strings. Values stored as byte
 * arrays are decoded as UTF-8, and every other value goes through toString. A null attribute set
 * makes the entry invalid, and then every lookup returns null, false or an empty result. Naming
 * errors are logged and turned into null, false or an empty set, so callers never see the
 * exception.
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
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class LdapAttributes implements GetProperty, GetProperties<String>   {

  private final Attributes attributes;
  private final String name;
  /**
   * Only isRequested reads these names; they do not limit which attributes are held or returned.
   */
  private final String[] requested;

  public LdapAttributes(String name, Attributes attributes, String[] requested) {
    this.name = name;
    this.attributes = attributes;
    this.requested = requested;
  }
  
  /**
   * Reads the attributes from the search result straight away, so a null result throws here.
   */
  public LdapAttributes(String name, SearchResult result, String[] requested) {
    this(name, result.getAttributes(), requested);
  }

  @Override
  public String getProperty(String name) {
    if (name != null && isValid()) {
      Attribute a = attributes.get(name);
      if (a != null && a.size() != 0) {
        try {
          // Only the first value is read; multi-valued attributes need getProperties or getAsSet.
          Object obj = a.get();
          if (obj instanceof byte[]) {
            // UTF-8 decoding matches getProperties, so both methods give the same string for a
            // binary value.
            return new String((byte[])obj, StandardCharsets.UTF_8);
          } else if (obj == null) {
            return null;
          } else {
            return obj.toString();
          }
        } catch (NamingException e) {
          Debug.logError(e, "LdapAttributes.getProperty encountered a problem");
          return null;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
  
  @Override
  public final String[] getPropertyNames() {
    // An invalid entry has no property names.
    if (!isValid()) {
      return new String[0];
    }
    // Names come out in the order the attribute enumeration yields them.
    return attributes().map(Attribute::getID).toArray(String[]::new);
  }

  @Override
  public boolean getProperties(String name, Collection<? super String> list) {
    if (name != null && list != null && isValid()) {
      try {
        Attribute a = attributes.get(name);
        // A missing attribute counts as size 0, so the loop is skipped and the method still
        // returns true with the list unchanged. False means a null argument, an invalid entry or a
        // naming error, and on an error any values already added stay in the list.
        int sz = (a != null ? a.size() : 0);
        for (int i = 0; i < sz; ++i) {
          Object obj = a.get(i);
          String value;
          if (obj instanceof byte[]) {
            value = new String((byte[])obj, StandardCharsets.UTF_8);
          } else {
            value = obj.toString();
          }
          list.add(value);
        }
        return true;
      } catch (NamingException e) {
        Debug.logError(e, "LdapAttributes.getProperties encountered an error");
        return false;
      }
    } else {
      return false;
    }
  }


  public boolean isRequested(String attr) {
    if (requested == null) {
      return false;
    } else {
      for (String s : requested) {
        // Case is ignored, so a request for "CN" matches "cn". A null attr never matches, and a
        // null requested array means nothing counts as requested.
        if (s.equalsIgnoreCase(attr)) {
          return true;
        }
      }
      return false;
    }
  }

  public String getDistinguishedName() {
    return name;
  }
  
  /**
   * Returns the same name as getDistinguishedName.
   */
  public String getLdapName() {
    return name;
  }
  
  public Attributes getAttributes() {
    return attributes;
  }

  public Attribute get(String name) {
    return isValid() ? attributes.get(name) : null;
  }
  
    public final Object getRawProperty(String name) {
        if (name != null && isValid()) {
            Attribute a = attributes.get(name);
            if (a != null && a.size() != 0) {
                try {
                    // The first value is returned unconverted, for example a byte array for binary
                    // data, and failures are logged as a warning rather than an error.
                    return a.get();
                } catch (NamingException e) {
                    Debug.logWarning(Debug.extidentity, e, "There was a problem evaluating an LDAP Attribute");
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean isValid() {
    return attributes != null;
  }

  /**
   * Retrieve all values of the named attribute as a Set of Strings.
   *
   * @param attributeName the attribute to retrieve
   * @return a set of all (String) values of the requested attribute
   */
  public Set<String> getAsSet(String attributeName) {
    Attribute attr = get(attributeName);
    if (attr == null)
      return ImmutableSet.of();

    try {
      NamingEnumeration<?> attrValues = attr.getAll();

      // Insertion order keeps the first-seen order and drops duplicates.
      Set<String> results = new LinkedHashSet<>(); // maintain order
      while (attrValues.hasMore()) {
        Object nextValue = attrValues.next();
        if (nextValue != null) {
          // Values that are themselves collections or arrays are flattened. For example, the
          // values ["a","b"] and "a" give {a, b}, and null elements become "null".
          if (nextValue instanceof Collection) {
            for (Object one : (Collection<?>)nextValue) {
              results.add(Objects.toString(one));
            }
          } else if (nextValue instanceof Object[]) {
            for (Object one : (Object[])nextValue) {
              results.add(Objects.toString(one));
            }
          } else {
            results.add(Objects.toString(nextValue));
          }
        }
      }
      return results;
    } catch (NamingException e) {
      Debug.logError(e,
          "Failed to retrieve multiple values from " + attributeName + " attribute " + attr);
      // Values gathered before the failure are discarded.
      return ImmutableSet.of();
    }
  }

  private final Stream<Attribute> attributes() {
    // Adapts the JNDI enumeration into a sequential ordered stream, so the attribute set must not
    // be null; getPropertyNames checks isValid first.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(Iterators.forEnumeration(attributes.getAll()), Spliterator.ORDERED), false);
  }
}
