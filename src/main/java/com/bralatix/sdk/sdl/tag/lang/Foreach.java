/*
 * Supplies the items a foreach loop iterates, either from 'list' attributes split into strings or
 * from the value of a named variable converted to an Iterable. getSource first asks for a static
 * list. That list is built once and cached, and it exists only when at least one 'list' attribute
 * is present, every 'list' attribute is fixed text, and the 'sort', 'separator' and
 * 'separatorPattern' attributes are fixed text or absent. Otherwise the source is evaluated again
 * for each scope. Splitting tries a 'separatorPattern' regular expression first and falls back to
 * the plain separator, which defaults to a comma. Public static helpers turn arbitrary objects
 * (iterators, iterables, strings, arrays, property sources, maps) into iterables, sorting them
 * when asked.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.iter.GenericStaticForwardingIterable;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements a foreach tag. This tag has a source, specified either as a list,
 * or indirectly by the name of a variable whose value is the list. The separator
 * between list items may be specified. Optional sort order may also be specified.
 */
public class Foreach extends SimpleAbstractForeach<Object> {
   
   /**
    * Attribute names read by this tag; 'listvariableindex' is handed by name to
    * VariableUtil.getValueFromVariable together with the list variable name.
    */
   public static final String ATTR_LIST = "list";
   public static final String ATTR_LISTVAR = "listvariable";
   public static final String ATTR_LISTVAR_INDEX = "listvariableindex";
   public static final String ATTR_LISTELEMENTSEPARATOR = "separator";
   public static final String ATTR_SEPARATOR_PATTERN = "separatorPattern";
   public static final String ATTR_LIST_ESCAPED = "escaped";
   
   public static final String DEFAULT_LIST_ELEMENT_SEPARATOR = ",";
   
   /**
    * A list source that can be worked out without a scope; isPresent says whether one exists at
    * all.
    */
   private interface StaticStringList extends Iterable<Object> {
      
      public boolean isPresent();
   }
   
   private static final class StaticStringListImpl implements StaticStringList {
      
      private static final StaticStringListImpl getInstance(List<String> values) {
         // The split strings are copied into an immutable list, so the cached source cannot change
         // after it is built.
         return new StaticStringListImpl(ImmutableList.copyOf(values));
      }
      
      
      private final ImmutableList<Object> values;
      
      private StaticStringListImpl(ImmutableList<Object> values) {
         this.values = values;
      }

      @Override
      public final boolean isPresent() { return true; }
      
      @Override
      public final Iterator<Object> iterator() {
         return values.iterator();
      }
      
   }
   
   /**
    * Sentinel for "no static list can be built"; getSource checks isPresent before use, because
    * iterating this instance throws ConfigurationException.
    */
   private static final StaticStringList NO_STATIC_STRING_LIST = new StaticStringList() {

      @Override
      public final boolean isPresent() { return false; }

      @Override
      public final Iterator<Object> iterator() {
         throw new ConfigurationException("No iterator present.");
      }
      
   };
   
   /**
    * Returns null for null and for any type not matched below. Case order decides overlaps: an
    * object that is both an Iterator and an Iterable is wrapped as an iterator, and one that is
    * both a GetProperty and a Map yields its property names.
    */
   public static final Iterable<?> getIterableForObject(Object obj, boolean sort, boolean escaped, String separator) {
      switch(obj) {
      case null: 
         return null;
      case Iterator<?> iterator:
         // An iterator is wrapped as it stands, so the sort flag is ignored for it.
         return GenericStaticForwardingIterable.getInstance(iterator);
      case Iterable<?> iterable:
         // Sorting works on a copy; elements that are not mutually Comparable make the sort throw
         // ClassCastException, which is logged, and the unsorted iterable is returned.
         if(sort) {
            try {
               @SuppressWarnings("unchecked")
               List<Comparable<Object>> list = (List<Comparable<Object>>)Lists.newArrayList(iterable);
               iterable = getSortedUnknownCollection(list);
            } catch (ClassCastException cce) {
               Debug.logError(cce, "Failed to sort Iterable of unknown type");
            }
         }
         return iterable;
      case String str:
         List<String> list = new ArrayList<>();
         NativeTypeConversion.string2list(str, list, escaped, separator);
         // Strings sort case-insensitively, so "b", "A", "c" become A, b, c.
         if(sort) list.sort(String.CASE_INSENSITIVE_ORDER);
         return list;
      case Object[] array:
         List<?> arrayList = Arrays.asList(array);
         // Arrays.asList is a view onto the caller's array, so sorting goes through an ArrayList
         // copy and leaves the array's order untouched.
         if(sort) {
            try {
               return getSortedUnknownCollection(new ArrayList<>(arrayList));
            } catch (ClassCastException cce) {
               Debug.logError(cce, "Failed to sort List from array of unknown type");
            }
         }
         return arrayList;
      case GetProperty getProperty: // Note: in this case, the property names are never sorted.
         return getProperty.getPropertyNames();
      // Map keys come back in the map's own order; the sort flag is ignored here too.
      case Map<?,?> map:
         return map.keySet();
      default:
         return null;
      }
   }
   
   public static final Iterator<?> getIteratorForObject(Object obj, boolean sort, boolean escaped, String separator) {
      Iterable<?> iterable = getIterableForObject(obj, sort, escaped, separator);
      if(iterable == null) return null;
      return iterable.iterator();
   }
   
   /**
    * Only an unchecked cast: element types are checked when the sort compares them, raising
    * ClassCastException for mixed or non-Comparable elements.
    */
   public static final <T extends Comparable<? super T>> Collection<T> getSortedUnknownCollection(Collection<?> coll) {
      @SuppressWarnings("unchecked")
      Collection<T> castCollection = (Collection<T>)coll;
      return getSortedCollection(castCollection);
   }
   
   public static final <T extends Comparable<? super T>> Collection<T> getSortedCollection(Collection<T> coll) {
      List<T> list;
      // A mutable List is sorted in place and returned, so the argument itself is reordered; Guava
      // immutable collections and non-list collections are copied first.
      if(coll instanceof List && !(coll instanceof ImmutableCollection)) {
         list = (List<T>)coll;
      } else {
         list = new ArrayList<>(coll);
      }
      Collections.sort(list);
      return list;
   }


   /**
    * Cached result of getStaticListFromAttributes, set on first use under the instance lock; it
    * holds NO_STATIC_STRING_LIST when no static list applies, so the check is not repeated.
    */
   private StaticStringList staticList;

   
   /**
    * Instantiates a new foreach.
    *
    * @param config the config
    */
   public Foreach(Configuration config) {
      super(config);
   }

   @Override
   public Iterable<Object> getSource(Scope scope) {
      // When present, the static list is returned without looking at the scope.
      StaticStringList staticList = getStaticListFromAttributes();
      if(staticList.isPresent()) {
         return staticList;
      }
      
      // May be null when there are no 'list' attributes and the variable is missing or cannot be
      // converted.
      return getDynamicIterableSource(scope);
   }
   
   protected String getListVariableName( Scope scope ) {
      // The attribute is evaluated in the scope; if it is absent, the configuration's
      // 'listvariable' property is used as the default name.
      return getAttributeValue(ATTR_LISTVAR, scope, getDefaultListVariableName(scope));
   }
   
   protected String getDefaultListVariableName(Scope scope) {
      return SimpleProperties.loadString(getConfiguration(), ATTR_LISTVAR);
   }
   
   protected Object getListVariable(Scope scope) {
      return VariableUtil.getValueFromVariable(this, scope, getListVariableName(scope), ATTR_LISTVAR_INDEX);
   }
   
   private Iterable<Object> getDynamicIterableSource(Scope scope) {
      // First check if a 'list' attributes list is present. If so, evaluate these elements
      // and turn them into a list of Strings.
      List<Attribute> listAttributes = getAttributesByName(ATTR_LIST);
      // 'list' attributes take priority: when any exist, the list variable is never read.
      if(!listAttributes.isEmpty()) {
         return new GenericStaticForwardingIterable<>(getDynamicListFromAttributes(scope, listAttributes));
      }

      // Then check for a variable which has the definition
      Object object = getListVariable( scope );
      // Null tells the caller there is nothing to iterate.
      if ( object == null ) return null;

      // Get an Iterable over the variable's value
      Iterable<?> source = getIterableForObject(object, shouldSort(scope), isEscaped(scope), getSeparator(scope));
      if ( source == null) return null;
      return GenericStaticForwardingIterable.getInstance(source);
   }

   /**
    * Synchronized so that concurrent first calls build and store the list only once.
    */
   private final synchronized StaticStringList getStaticListFromAttributes() {
      // StaticStringList is only of value when it is calculable at compile/reload time:
      // no value in fetching more than once.
      if(staticList == null) {
         staticList = loadStaticListFromAttributes();
      }
      return staticList;
   }
   
   private final StaticStringList loadStaticListFromAttributes() {
      List<Attribute> listAttributes = getAttributesByName(ATTR_LIST);
      List<String> list = new ArrayList<>();
      // A sort, separator or pattern that depends on the scope could give a different list per
      // request, so no static list is built.
      if(!isFixedTextOrAbsent("sort") || !isFixedTextOrAbsent(ATTR_LISTELEMENTSEPARATOR)
            || !isFixedTextOrAbsent(ATTR_SEPARATOR_PATTERN)) {
         return NO_STATIC_STRING_LIST;
      }
      // Pattern splitting is tried first; without a fixed pattern, or when the pattern fails to
      // compile, the plain separator is used. Both helpers return false if any 'list' attribute is
      // dynamic or none exists.
      if(addStringsFromFixedTextAttributesSplitByPattern(listAttributes, list)
            || addStringsFromFixedTextAttributesSplitBySeparator(listAttributes, list)) {
         if(shouldSortStaticStringList()) list.sort(String.CASE_INSENSITIVE_ORDER);
         return StaticStringListImpl.getInstance(list);
      }
      // No static list to be had
      return NO_STATIC_STRING_LIST;
   }
   
   
   private final List<String> getDynamicListFromAttributes(Scope scope, List<Attribute> listAttributes) {
      List<String> list = new ArrayList<>();
      // Same order as the static path: pattern first, separator only if pattern splitting was not
      // done.
      if(!addStringsFromAttributesSplitByPattern(listAttributes, scope, list)) {
         addStringsFromAttributesSplitBySeparator(listAttributes, scope, list);
      }
      // The 'sort' attribute is evaluated for this scope and defaults to false.
      if(NativeTypeConversion.string2boolean(getAttributeValue("sort", scope), false)) {
         list.sort(String.CASE_INSENSITIVE_ORDER);
      }
      return list;
   }
   
   /**
    * Returns <code>true</code> if the static list should be sorted after being concatenated
    * from the 'list' attributes.
    */
   protected boolean shouldSortStaticStringList() {
      Attribute sortAttr = getAttributeByName("sort");
      // A sort attribute that depends on scope cannot be decided statically; no static list is
      // built in that case.
      if(sortAttr != null && sortAttr.isFixedText()) {
         // Fixed text is evaluated with a null scope, since its value cannot depend on one.
         return NativeTypeConversion.string2boolean(sortAttr.eval(null), false);
      }
      return false;
   }

   protected String getSeparatorStatic() {
      // Static counterpart of getSeparator: a dynamic separator falls back to the comma here,
      // though loadStaticListFromAttributes already refuses to build a static list in that case.
      Attribute separatorAttribute = getAttributeByName(ATTR_LISTELEMENTSEPARATOR);
      if (separatorAttribute != null && separatorAttribute.isFixedText()) {
         return separatorAttribute.eval(null);
      }
      else {
         return DEFAULT_LIST_ELEMENT_SEPARATOR;
      }
   }   
   
   /**
    * Returns the token used to separate the elements of the list.
    */
   protected String getSeparator( Scope scope ) {
     return getAttributeValue(ATTR_LISTELEMENTSEPARATOR, scope, DEFAULT_LIST_ELEMENT_SEPARATOR);
   }
   
   /**
    * Returns true if the list is to be parsed as escaped.
    */
   protected boolean isEscaped(Scope scope) {
     // Applies only to string values from the list variable; 'list' attribute values are always
     // split unescaped.
     return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LIST_ESCAPED, scope, null), false);
   }

   protected String getSeparatorPatternStatic() {
      // Null when the attribute is absent or dynamic, which makes static splitting fall back to
      // the separator.
      Attribute separatorAttribute = getAttributeByName(ATTR_SEPARATOR_PATTERN);
      if (separatorAttribute != null && separatorAttribute.isFixedText()) {
         return separatorAttribute.eval(null);
      }
      return null;
   }
   
   protected String getSeparatorPattern(Scope scope) {
      // Null when the attribute is absent, which selects separator splitting.
      return getAttributeValue(ATTR_SEPARATOR_PATTERN, scope);
   }
   
   private final boolean addStringsFromAttributesSplitBySeparator(List<Attribute> listAttributes, Scope scope,
         List<String> list) {
      // Returns true whenever 'list' attributes exist, even if their values are empty.
      if(CollectionsUtil.isNullOrEmpty(listAttributes)) return false;
      String elementSeparator = getSeparator(scope);
      for(Attribute attribute : listAttributes) {
         NativeTypeConversion.string2list(attribute.eval(scope), list, false, elementSeparator);
      }
      return true;
   }
   
   private final boolean addStringsFromFixedTextAttributesSplitBySeparator(List<Attribute> listAttributes,
         List<String> list) {
      List<String> attrValues = getFixedTextAttributeValues(listAttributes);
      if(attrValues == null) return false;
      String elementSeparator = getSeparatorStatic();
      for(String attrValue : attrValues) {
         NativeTypeConversion.string2list(attrValue, list, false, elementSeparator);
      }
      return true;
   }
   
   private final boolean addStringsFromAttributesSplitByPattern(List<Attribute> listAttributes, Scope scope,
         List<String> list) {
      if(CollectionsUtil.isNullOrEmpty(listAttributes)) return false;
      String separatorPatternSpec = getSeparatorPattern(scope);
      if(separatorPatternSpec == null) return false;
      Pattern separatorPattern;
      try {
         separatorPattern = Pattern.compile(separatorPatternSpec);
      } catch (PatternSyntaxException e) {
         // A bad regular expression is logged and reported as false, so the caller falls back to
         // separator splitting instead of failing.
         Debug.logWarning(Debug.sdl, e, "regular expression pattern compilation failed");
         return false;
      }
      for (Attribute attribute : listAttributes) {
         NativeTypeConversion.string2list(attribute.eval(scope), list, separatorPattern);
      }
      return true;
   }
   
   private final boolean addStringsFromFixedTextAttributesSplitByPattern(List<Attribute> listAttributes,
         List<String> list) {
      List<String> attrValues = getFixedTextAttributeValues(listAttributes);
      if(attrValues == null) return false;
      String separatorPatternSpec = getSeparatorPatternStatic();
      if(separatorPatternSpec == null) return false;
      Pattern separatorPattern;
      try {
         separatorPattern = Pattern.compile(separatorPatternSpec);
      } catch (PatternSyntaxException e) {
         Debug.logWarning(Debug.sdl, e, "regular expression pattern compilation failed");
         return false;
      }
      for(String attrValue : attrValues) {
         NativeTypeConversion.string2list(attrValue, list, separatorPattern);
      }
      return true;
   }
   
   private boolean isFixedTextOrAbsent(String name) {
      Attribute attr = getAttributeByName(name);
      // An absent attribute counts as fixed, so a missing sort or separator does not prevent a
      // static list.
      return attr == null || attr.isFixedText();
   }

   private final List<String> getFixedTextAttributeValues(List<Attribute> attributes) {
      // Null when there are no attributes or when any one depends on the scope; a single dynamic
      // value rules out the whole static list.
      if(CollectionsUtil.isNullOrEmpty(attributes)) return null;
      List<String> attrValues = new ArrayList<>(attributes.size());
      for(Attribute attr : attributes) {
         if(attr.isFixedText()) {
            attrValues.add(attr.eval(null));
         } else {
            return null;
         }
      }
      return attrValues;
   }

}
