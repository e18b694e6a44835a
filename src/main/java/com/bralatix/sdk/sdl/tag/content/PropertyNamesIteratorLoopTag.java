package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides access to a set of property names in an object.
 * <p/>
 * The property names are sorted case-insensitively if the 'sort' attribute is set, and, if the
 * 'set' attribute is not specified, each name is assigned to the propname variable within the block of output.
 */
public abstract class PropertyNamesIteratorLoopTag extends IteratorLoopTag<String, PropertyNamesIteratorLoopTag.PropertyNameSet> {

   public static final String ATTR_SET = "set", DEFAULT_SET_ATTR = "propname";

   private static final String ATTR_SORT = "sort";

   public static final class PropertyNameSet implements Iterable<String> {

      private final Set<String> propNames;
      private final String setVariableName;

      public PropertyNameSet(Set<String> propNames, String setVariableName) {
         this.propNames = propNames;
         this.setVariableName = setVariableName;
      }

      @Override
      public final Iterator<String> iterator() {

         // Mutable sets are wrapped so loop iteration cannot remove names through the iterator.
         if(propNames instanceof ImmutableSet) {
            return propNames.iterator();

         } else {
            return Collections.unmodifiableSet(propNames).iterator();
         }
      }

      public final String getSetVariableName() {
         return setVariableName;
      }
   }

   public PropertyNamesIteratorLoopTag(Configuration config) {
      super(config);
   }

   @Override
   protected final PropertyNameSet getValues(final Scope scope, final Scope localScope) {
      Set<String> propNames = getPropertyNames(scope, localScope);
      // Sorting uses a case-insensitive TreeSet, so names differing only in case collapse to one.
      if(getBooleanAttributeValue(ATTR_SORT, scope)) {
         Set<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
         sorted.addAll(propNames);
         propNames = sorted;
      }
      return new PropertyNameSet(propNames, getAttributeValue(ATTR_SET, scope, DEFAULT_SET_ATTR));
   }

   @Override
   protected final void modifyScope(Scope scope, PropertyNameSet values, String current, int loopCounter) {
      scope.setVariable(values.getSetVariableName(), current);
   }

   protected abstract Set<String> getPropertyNames(final Scope scope, final Scope localScope);
}
