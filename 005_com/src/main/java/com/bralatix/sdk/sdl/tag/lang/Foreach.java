package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.iter.GenericStaticForwardingIterable;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implementation of the foreach function.
 * 
 */
public class Foreach extends SimpleAbstractForeach<Object> {
	/**
	 * Marks whether the list attributes were all fixed text, so the parsed list can be built once
	 * and reused on every evaluation.
	 */
	private interface StaticStringList extends Iterable<Object> {
		public boolean isPresent();
	}
			
	private static final class StaticStringListImpl implements StaticStringList {
		private final ImmutableList<Object> values;
		
		/**
		 * The strings are copied into an immutable list, so later changes to the caller's list
		 * never reach the cached values.
		 */
		private static final StaticStringListImpl getInstance(List<String> values) {
			return new StaticStringListImpl(ImmutableList.copyOf(values));
		}
		
		private StaticStringListImpl(ImmutableList<Object> values) {
			this.values = values;
		}
		
		@Override
		public final boolean isPresent() {
			return true;
		}

		@Override
		public final Iterator<Object> iterator() {
			return this.values.iterator();
		}
	}
	
	/**
	 * Shared sentinel for "no static list"; getSource checks isPresent before iterating, so its
	 * iterator is never reached on that path.
	 */
	private static final StaticStringList NO_STATIC_STRING_LIST = new StaticStringList() {
		@Override
		public final boolean isPresent() {
			return false;
		}

		/**
		 * @throws ConfigurationException when called.
		 */
		@Override
		public final Iterator<Object> iterator() {
			throw new ConfigurationException("No iterator present.");
		}
	};
	
	public static final String ATTR_LIST = "list";
	
	public static final String ATTR_LISTVAR = "listvariable";
	
	public static final String ATTR_LISTVAR_INDEX = "listvariableindex";
	
	public static final String ATTR_LISTELEMENTSEPARATOR = "separator";
	
	public static final String ATTR_SEPARATOR_PATTERN = "separatorPattern";
	
	public static final String ATTR_LIST_ESCAPED = "escaped";
	
	public static final String DEFAULT_LIST_ELEMENT_SEPARATOR = ",";
	
	/**
	 * Returns an iterable for the given object, or <code>null</code> if the object is not recognized as iterable.
	 * 
	 * @param obj the object to iterate
	 * @param sort true to sort collections.
	 * @param escaped true if a string value uses escaping.
	 * @param separator list element separator for string values
	 * @return the iterable, or <code>null</code>
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final Iterable<?> getIterableForObject(Object obj, boolean sort, boolean escaped, String separator) {
		Iterable<?> iterable = null;
		
		// Case order matters: an Iterator must be wrapped before the Iterable case, and a Map
		// yields only its keys.
		switch (obj) {
		case null -> { return null; }
		case Iterator<?> it -> { iterable = GenericStaticForwardingIterable.getInstance(it); }
		case Iterable<?> it -> {
			iterable = it;
			
			if (sort) {
				try {
					// Sorting copies the elements first, so the caller's Iterable is left
					// unchanged; if the elements are not mutually comparable, the unsorted
					// original is kept and an error is logged.
					iterable = Foreach.getSortedUnknownCollection(Lists.newArrayList(iterable));
				} catch (ClassCastException ex) {
					Debug.logError(ex, "Failed to sort Iterable of unknown type");
				}
			}
		}
		case String s -> {
			List<String> list = new ArrayList<String>();
						
			NativeTypeConversion.string2list(s, list, escaped, separator);
			
			if (sort) {
				list.sort(String.CASE_INSENSITIVE_ORDER);
			}
			
			iterable = list;
		}
		case Object[] array -> {
			// Arrays.asList writes through to the array, so the sort works on a copy to keep the
			// caller's array in its order.
			List<?> list = Arrays.asList(array);
			iterable = list;
			
			if (sort) {
				try {
					iterable = Foreach.getSortedUnknownCollection(new ArrayList<>(list));
				} catch (ClassCastException ex) {
					Debug.logError(ex, "Failed to sort List from array of unknown type");
				}
			}
		}
		case GetProperty getProperty -> {
			iterable = Arrays.asList(getProperty.getPropertyNames());
		}
		case Map<?, ?> map -> {
			iterable = map.keySet();
		}
		// Unrecognized types leave iterable null, and callers treat that as nothing to iterate.
		default -> {}
		}
		
		return iterable;
	}
	
	public static final Iterator<?> getIteratorForObject(Object obj, boolean sort, boolean escaped, String separator) {
		Iterable<?> iterable = Foreach.getIterableForObject(obj, sort, escaped, separator);
		if (iterable == null) {
			return null;
		}
		
		return iterable.iterator();
	}
	
	@SuppressWarnings("unchecked")
	public static final <T extends Comparable<? super T>> Collection<T> getSortedUnknownCollection(Collection<?> collection) {
		return Foreach.getSortedCollection((Collection<T>)collection);
	}
	
	public static final <T extends Comparable<? super T>> Collection<T> getSortedCollection(Collection<T> collection) {
		final List<T> l;
		
		// A mutable List is sorted in place and returned; immutable or non-list collections are
		// copied first, because Collections.sort would fail on them.
		if (collection instanceof List && !(collection instanceof ImmutableCollection)) {
			l = (List<T>)collection;
		} else {
			l = new ArrayList<T>(collection);
		}
		
		Collections.sort(l);
		
		return l;
	}
	
	@Override
	public Iterable<Object> getSource(Scope scope) {
		// A static list found once is reused for every evaluation; only when it is absent is the
		// source resolved again per scope.
		StaticStringList staticList = getStaticListFromAttributes();
		if (staticList.isPresent()) {
			return staticList;
		}
		
		return getDynamicIterableSource(scope);
	}
	
	/**
	 * Gets the name of the list variable, if any, that scope contains.
	 * 
	 * @param scope
	 * @subclassable
	 * @return
	 */
	protected String getListVariableName(Scope scope) {
		return this.getAttributeValue(Foreach.ATTR_LISTVAR, scope, this.getDefaultListVariableName(scope));
	}
	
	/**
	 * returns default value for variable attribute. 
	 * 
	 * @param scope - scope of expansion.
	 * @return 
	 */
	protected String getDefaultListVariableName(Scope scope) {
		return SimpleProperties.loadString(getConfiguration(), Foreach.ATTR_LISTVAR);
	}

	/**
	 * Gets the value of the listvariable attribute, if any, that scope contains.
	 *
	 * @param scope the scope to evaluate and retrieve the variable value from
	 * @return the value of the list variable, or {@code null} if no such variable or it doesn't exist
	 */
	protected Object getListVariable(Scope scope) {
		String listVarName = getListVariableName(scope);
		Object in = scope.getVariable(listVarName);
		
		// Each index attribute is applied in declaration order, drilling one level deeper into the
		// previous result.
		for (Attribute selector : getAttributesByName(Foreach.ATTR_LISTVAR_INDEX)) {
			in = VariableUtil.getValueAtIndex(scope, selector, in);
		}
		
		return in;
	}
	
	/**
	 * Gets the source from the list attribute values at runtime, or from the list variable.
	 * 
	 * @param scope
	 * @return
	 */
	private Iterable<Object> getDynamicIterableSource(final Scope scope) {
		final Attribute[] listAttributes = getAttributesByName(ATTR_LIST);
		if (ArrayUtils.isNotEmpty(listAttributes)) {
			/*
			 * List is determined by an attribute value at runtime, so build
			 * a new list each loop.
			 */
			return new GenericStaticForwardingIterable<Object>(this.getDynamicListFromAttributes(scope, listAttributes));
		}

		// Without list attributes, the source comes from the list variable; a null variable or a
		// type that cannot be iterated yields null.
		Object obj = this.getListVariable(scope);
		if (obj == null) {
			return null;
		}

		Iterable<?> iterable = Foreach.getIterableForObject(obj, this.shouldSort(scope), this.isEscaped(scope), this.getSeparator(scope));
		if (iterable == null) {
			return null;
		}
		
		return GenericStaticForwardingIterable.getInstance(iterable);
	}
	
	private StaticStringList staticList;
	
	/**
	 * Synchronized so concurrent evaluations load the static list only once; the result, including
	 * the absent sentinel, is cached for the tag's lifetime.
	 */
	private final synchronized StaticStringList getStaticListFromAttributes() {
		if (this.staticList == null) {
			this.staticList = this.loadStaticListFromAttributes();
		}
		return this.staticList;
	}
	
	private final StaticStringList loadStaticListFromAttributes() {
		final Attribute[] listAttributes = getAttributesByName(ATTR_LIST);

		List<String> list = new ArrayList<String>();

		// A sort, separator or separator pattern that depends on the scope cannot be applied
		// statically, so no static list is built then.
		if (!isFixedTextOrAbsent("sort") || !isFixedTextOrAbsent(ATTR_LISTELEMENTSEPARATOR)
				|| !isFixedTextOrAbsent(ATTR_SEPARATOR_PATTERN)) {
			return NO_STATIC_STRING_LIST;
		}
						
		// The pattern split is tried first; the separator split runs only when no usable
		// fixed-text pattern exists. Both need every list attribute to be fixed text.
		if (addStringsFromFixedTextAttributesSplitByPattern(listAttributes, list) || addStringsFromFixedTextAttributesSplitBySeparator(listAttributes, list)) {
			if (this.shouldSortStaticStringList()) {
				// TODO: sort lists earlier?
				list.sort(String.CASE_INSENSITIVE_ORDER);
			}

			return StaticStringListImpl.getInstance(list);
		}
		
		return NO_STATIC_STRING_LIST;
	}
	
	private final List<String> getDynamicListFromAttributes(final Scope scope, final Attribute[] listAttributes) {
		List<String> list = new ArrayList<String>();

		// An absent or invalid runtime pattern falls back to the plain separator split.
		if (!addStringsFromAttributesSplitByPattern(listAttributes, scope, list)) {
			addStringsFromAttributesSplitBySeparator(listAttributes, scope, list);
		}

		if (NativeTypeConversion.string2boolean(this.getAttributeValue("sort", scope), false)) {
			// TODO: sort lists earlier?
			list.sort(String.CASE_INSENSITIVE_ORDER);
		}

		return list;
	}
	
	/**
	 * Should be called when the list attribute is fixed text to determine
	 * whether the values of the list should then be sorted by the foreach
	 * implementation. The default implementation looks at the sort attribute.
	 * 
	 * @return true if the list values should be sorted before being iterated
	 */
	protected boolean shouldSortStaticStringList() {
		Attribute sort = this.getAttributeByName("sort");
		
		// Sorting a static list is decided only by a fixed-text sort attribute; with a dynamic sort
		// value no static list is built.
		if ((sort == null) || !sort.isFixedText()) {
			return false;
		}
		
		return NativeTypeConversion.string2boolean(sort.eval(null), false);
	}
	
	protected String getSeparatorStatic() {
		Attribute separator = this.getAttributeByName(ATTR_LISTELEMENTSEPARATOR);
		
		// A separator that is not fixed text cannot be known before evaluation; no static list is
		// built then, and an absent separator means the default comma.
		if (separator == null || !separator.isFixedText()) {
			return DEFAULT_LIST_ELEMENT_SEPARATOR;
		} else {
			return separator.eval(null);
		}
	}
	
	protected String getSeparator(Scope scope) {
		return this.getAttributeValue(ATTR_LISTELEMENTSEPARATOR, scope, DEFAULT_LIST_ELEMENT_SEPARATOR);
	}
	
	protected boolean isEscaped(Scope scope) {
		return NativeTypeConversion.stringToBoolean(
			this.getAttributeValue(ATTR_LIST_ESCAPED, scope, null),
			false
		);
	}
	
	protected String getSeparatorPatternStatic() {
		Attribute separatorPattern = getAttributeByName(ATTR_SEPARATOR_PATTERN);
		
		if ((separatorPattern == null) || !separatorPattern.isFixedText()) {
			return null;
		}

		return separatorPattern.eval(null);
	}
	
	protected String getSeparatorPattern(Scope scope) {
		return this.getAttributeValue(ATTR_SEPARATOR_PATTERN, scope);
	}

	private final boolean addStringsFromAttributesSplitBySeparator(final Attribute[] listAttributes, final Scope scope, final List<String> list) {
		if (ArrayUtils.isEmpty(listAttributes)) {
			return false;
		}

		String elementSeparator = this.getSeparator(scope);

		for (Attribute a : listAttributes) {
			NativeTypeConversion.string2list(
				a.eval(scope),
				list,
				false, //No escaped support for list attributes yet.
				elementSeparator
			);
		}
	
		return true;
	}
	
	private final boolean addStringsFromFixedTextAttributesSplitBySeparator(final Attribute[] listAttributes, final  List<String> list) {
		List<String> attrValues = this.getFixedTextAttributeValues(listAttributes);
		if (attrValues == null) {
			return false;
		}
		
		String elementSeparator = this.getSeparatorStatic(); 
		
		for (String attrValue : attrValues) {
			NativeTypeConversion.string2list(
				attrValue,
				list,
				false, //No escaped support for list attributes yet.
				elementSeparator
			);
		}
	
		return true;
	}
	
	private final boolean addStringsFromAttributesSplitByPattern(final Attribute[] listAttributes, final Scope scope, final List<String> list) {
		if (ArrayUtils.isEmpty(listAttributes)) {
			return false;
		}
		
		String separatorPatternSpec = this.getSeparatorPattern(scope);
		if (separatorPatternSpec == null) {
			return false;
		}
		
		Pattern separatorPattern;
		try {
			// The pattern is compiled on every evaluation because its text may differ per scope;
			// invalid syntax logs a warning and returns false so the separator split is used.
			separatorPattern = Pattern.compile(separatorPatternSpec);
		} catch (PatternSyntaxException psx) {
			Debug.logWarning(Debug.sdl, psx, "regular expression pattern compilation failed");
			return false;
		}
		
		for (Attribute a : listAttributes) {
			NativeTypeConversion.string2list(
				a.eval(scope),
				list,
				separatorPattern
			);
		}
		
		return true;
	}
	
	private final boolean addStringsFromFixedTextAttributesSplitByPattern(final Attribute[] listAttributes, final List<String> list) {
		List<String> attrValues = this.getFixedTextAttributeValues(listAttributes);
		if (attrValues == null) {
			return false;
		}
		
		String separatorPatternSpec = this.getSeparatorPatternStatic();
		if (separatorPatternSpec == null) {
			return false;
		}
		
		Pattern separatorPattern;
		try {
			separatorPattern = Pattern.compile(separatorPatternSpec);
		} catch (PatternSyntaxException psx) {
			Debug.logWarning(Debug.sdl, psx, "regular expression pattern compilation failed");
			return false;
		}
		
		for (String attrValue : attrValues) {
			NativeTypeConversion.string2list(
				attrValue,
				list,
				separatorPattern
			);
		}
		
		return true;
	}
	
	private boolean isFixedTextOrAbsent(String name) {
		Attribute attr = getAttributeByName(name);
		return attr == null || attr.isFixedText();
	}

	private final List<String> getFixedTextAttributeValues(Attribute[] attributes) {
		if (ArrayUtils.isEmpty(attributes)) {
			return null;
		}
		
		List<String> attrValues = new ArrayList<String>(attributes.length); 
		
		for (Attribute attr : attributes) {
			if (!attr.isFixedText()) {
				// One non-fixed attribute makes the whole list dynamic, so null is returned rather
				// than a partial list.
				return null;
			}
			attrValues.add(attr.eval(null));
		}
		
		return attrValues;
	}
}
