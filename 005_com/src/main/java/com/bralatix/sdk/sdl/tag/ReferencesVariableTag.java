/*
 * Builds a ReferenceIterator from a variable's value. The variable name comes from the "variable"
 * attribute; its default is read once, at construction, from the configuration's "variable"
 * property, falling back to the configuration's name. An iterator is returned as it is, an
 * Iterable or a Reference array is wrapped, and any other value goes to a hook that subclasses can
 * override. The result is an empty iterator when nothing matches.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

/**
 * Superclass for many sub classes, creating a ReferenceIterator out of a list stored in a named var
 * (default: the configuration's name).
 */
public class ReferencesVariableTag extends References implements RetrievalTag {

	private static final String ATTR_VAR = "variable";
	
	private volatile String configVariableName = null;	
  public ReferencesVariableTag(Configuration config) {
    super(config);
    // The default name is fixed here, and each call to getReferenceIterator can override it with
    // the attribute value.
    configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
  }
  
  @Override
  public final ReferenceIterator getReferenceIterator(Scope scope) {
    // A variable that is not set gives null, and null fails every instanceof check, so it ends in
    // the fallback branch below.
    Object val = VariableLocalGet.retrieve(scope, this, getAttributeValue(ATTR_VAR, scope, configVariableName), "index");
    if(val instanceof ReferenceIterator) {
      return (ReferenceIterator)val;
    } else if(val instanceof Iterable<?>) {
      return getIteratorFromCollection((Iterable<?>)val);
    } else if(val instanceof Reference[]) {
      // Arrays.asList wraps the array without copying it, so the iterator reads the array as
      // stored.
      return getIteratorFromCollection(Arrays.asList((Reference[])val));
    } else {
      //
      // Allow subclass customization:
      //
      ReferenceIterator fromOther = getIteratorFromOtherObject(val);
      // A null result from the hook, which is what the base class always returns, becomes the
      // shared empty iterator rather than null.
      if(fromOther == null) {
        return ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
      }
      return fromOther;
    }
  }
  
  protected ReferenceIterator getIteratorFromCollection(Iterable<?> collection) {
    return new CollectionReferenceIterator((Iterable<Reference>)collection);
  }
  
  /**
   * Subclasses override this to accept further value types; returning null means no references.
   */
  protected ReferenceIterator getIteratorFromOtherObject(Object val) {
    return null; // subclass stub
  }

  @Override
  public final Object get(Scope scope, String name) {
    // Reads a scope variable directly by name, with no conversion.
    return scope.getVariable(name);
  }
}
