/*
 * Holds a fixed filter argument value and builds equality, hashing and the "name=value" text from
 * the subclass's getName together with that value.
 */
package com.bralatix.admin.ldap;

import java.util.Objects;

public abstract class AbstractStaticLdapQueryFilterArgument<T> implements LdapQueryFilterArgument {

  protected final T value;
  
  public AbstractStaticLdapQueryFilterArgument(T value) {
    this.value = value;
  }

  @Override
  public final boolean equals(Object other) {
    // Any subclass passes this check, so arguments of two different subclasses are equal when
    // their names and values match.
    if (!(other instanceof AbstractStaticLdapQueryFilterArgument)) {
      return false;
    } else {
      AbstractStaticLdapQueryFilterArgument<?> otherArg = (AbstractStaticLdapQueryFilterArgument<?>)other;
      if (Objects.equals(getName(), otherArg.getName()) && Objects.equals(value, otherArg.value)) {
        return true;
      } else {
        return false;
      }
    }
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getName(), value);
  }
  
  @Override
  public final String toString() {
    // Subclasses can change only the value part, by overriding valueToString; for example, name
    // "uid" and value 42 give "uid=42".
    return getName() + "=" + valueToString();
  }

  @Override
  public final Object getValue() {
    return value;
  }
  
  public String valueToString() {
    return Objects.toString(value);
  }
}
