package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.AbstractMapGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for "indexable objects". These include: a string (ie, character sequence), a List, Map, arrays, and some other standard SDK types such as {@code GetProperty}, {@code GetPropertyAt}, and {@code ConfiguredElement}.
 */
@Beta
public final class IndexableObjectUtil
	{
	private IndexableObjectUtil ()
		{
		}

	/**
	 * Exposes an indexable object as a {@code GetProperty}, calling the supplier when needed.
	 */
	private static final class ObjectGetProperty implements GetProperty
		{
		/**
		 * The supplier is called on every access, so the wrapper reflects later changes to
		 * whatever object it returns.
		 */
		private final Supplier<?> getObject;

		private ObjectGetProperty (Supplier<?> getObject)
			{
			this.getObject = getObject;
			}

		@Override
		public final Set<String> getPropertyNames ()
			{
			return IndexableObjectUtil.getPropertyNamesFromIndexableObject(this.getObject.get());
			}

		@Override
		public final String getProperty (String propName)
			{
			// Values are turned into text with toString; a missing entry stays null instead of
			// becoming "null".
			return Objects.toString(IndexableObjectUtil.getValueAtIndex(this.getObject.get(), propName), null);
			}
		}

	/**
	 * Holds the container and final key so a value can be stored later without walking the path
	 * again.
	 */
	private static final class UpdateableObjectInDataStructure implements UpdateableValue<Object>
		{
		private final Object object;
		private final String index;
		private final Object value;
		private final NamedLogWriter log;

		private UpdateableObjectInDataStructure (Object object, String index, Object value, NamedLogWriter log)
			{
			this.object = object;
			this.index = index;
			this.value = value;
			this.log = log;
			}

		@Override
		public final Object value ()
			{
			return this.value;
			}

		@Override
		public final boolean update (Object newValue)
			{
			// Writes straight through setValueAtIndex, so runtime exceptions propagate and the log
			// field is not used.
			return IndexableObjectUtil.setValueAtIndex(this.object, this.index, newValue);
			}
		}

	/**
	 * @param object May be null
	 * @return If the {@code object} is of a supported type for indexing operations for assignment into
	 *			a data structure of some sort.
	 */
	public static final boolean isAssignableIndexedType (Object object)
		{
		if (object == null)
			return false;
		if (!(object instanceof List
			|| object instanceof Object[]
			|| object instanceof Map
			|| object instanceof PutProperty))
			return false;
		return true;
		}

	/**
	 * @param object May be null
	 * @return If the {@code object} is a supported type for indexing operations. (Some are
	 *			indexable for reading but not assigning to. That all supported types are
	 *			included here even if not assignable.)
	 */
	public static final boolean isIndexable (Object object)
		{
		if (object == null)
			return false;
		if (!(object instanceof CharSequence
			|| object instanceof GetProperty
			|| object instanceof GetPropertyAt
			|| object instanceof ConfiguredElement
			|| object instanceof TractionIterator
			|| object instanceof Iterable
			|| object instanceof Map
			|| object instanceof Object[]
			|| object instanceof boolean[]
			|| object instanceof byte[]
			|| object instanceof short[]
			|| object instanceof char[]
			|| object instanceof int[]
			|| object instanceof long[]
			|| object instanceof float[]
			|| object instanceof double[]))
			return false;
		return true;
		}

	/**
	 * See {@see #getValueAtIndexSafe} for a variant which never throws exceptions.
	 *
	 * @param object The item to access a field/character at a particular index. May be null.
	 * @param index The position of the entry or field to return. Must not be null. Its meaning depends on the object type, but as a minimum, it is a numeric index starting at 0.
	 * @return The item, or null if the {@code index} was an invalid index or the object is not indexable.
	 * @throws IndexOutOfBoundsException Would occur if there was a problem accessing an item
	 * 		in an array at the given {@code index}, etc.
	 */
	public static final Object getValueAtIndex (Object object, String index)
		{
		// Branch order matters: a value that is both a CharSequence and a GetProperty is read by
		// character position, and Iterable is tested after GetPropertyAt so the typed accessor
		// wins over walking the iterator.
		if (object instanceof CharSequence str)
			{
			// A non-numeric index becomes -1 and yields null, but a numeric index past the end
			// still throws, so only malformed indices are silent.
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return str.charAt(idx);
			return null;
			}
		if (object instanceof GetProperty props)
			return props.getProperty(index);
		if (object instanceof ConfiguredElement element)
			{
			// This reserved key returns the element's setting values instead of a configuration
			// property of that name, so a property literally called "__setting_data" can't be read
			// here.
			if ("__setting_data".equals(index))
				{
				return element.getSettingValues();
				}
			else
				return element.getConfiguration().getProperty(index);
			}
		if (object instanceof GetPropertyAt propsAt)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return propsAt.getPropertyAt(idx);
			return null;
			}
		if (object instanceof Iterable<?> list)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			// Iterables.get walks the iterable for non-List types, so this is linear in the index
			// and throws IndexOutOfBoundsException past the end.
			if (idx >= 0)
				return Iterables.get(list, idx);
			return null;
			}
		if (object instanceof Map<?,?> map)
			{
			// Map keys are looked up by the raw index string, so a map keyed by Integer will not
			// match "0".
			return map.get(index);
			}
		if (object instanceof Object[] objects)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return objects[idx];
			return null;
			}
		if (object instanceof boolean[] booleans)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return booleans[idx];
			return null;
			}
		if (object instanceof byte[] bytes)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return bytes[idx];
			return null;
			}
		if (object instanceof short[] shorts)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return shorts[idx];
			return null;
			}
		if (object instanceof char[] chars)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return chars[idx];
			return null;
			}
		if (object instanceof int[] ints)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return ints[idx];
			return null;
			}
		if (object instanceof long[] longs)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return longs[idx];
			return null;
			}
		if (object instanceof float[] floats)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return floats[idx];
			return null;
			}
		if (object instanceof double[] doubles)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx >= 0)
				return doubles[idx];
			return null;
			}
		return null;
		}

	/**
	 * Never throws an exception. Logs to the {@code log} if possible.
	 * @see #getValueAtIndex
	 */
	public static final Object getValueAtIndexSafe (Object object, String index, NamedLogWriter log)
		{
		try
			{
			return IndexableObjectUtil.getValueAtIndex(object, index);
			}
		catch (RuntimeException ex)
			{
			// Logging is skipped with a null log, but the exception is still swallowed and null
			// returned.
			if (log != null)
				Debug.logWarning(log, ex, "Failed to apply index " + index + " to variable " + object);
			return null;
			}
		}

	/**
	 * Like {@link #getValueAtIndex} except it handles a generic iterable of indices into a generically
	 * structured object.
	 *
	 * @param indices The indices which are applied in sequence on the object. The result of each one is
	 *			applied to the next. Can be empty or null, resulting in the same object always being returned.
	 * @return The last item in the sequence, or null if any step is invalid.
	 */
	public static final Object getValueAtIndices (Object object, Iterable<String> indices)
		{
		if (object == null)
			return null;
		if (indices == null)
			return object;
		final Iterator<String> iter = indices.iterator();
		if (!iter.hasNext())
			return object;
		// Only the first step is guarded by the emptiness check; null indices and an empty
		// iterable both return the object unchanged.
		do
			{
			// A null result stops the walk, so a stored null and an invalid index look the same to
			// callers.
			object = IndexableObjectUtil.getValueAtIndex(object, iter.next());
			if (object == null)
				break;
			} while (iter.hasNext());
		return object;
		}

	/**
	 * Like {@link #getValueAtIndices} except it never throws exceptions, logging failures to {@code log}.
	 *
	 * @param indices The indices which are applied in sequence on the object. The result of each one is
	 *			applied to the next. Can be empty or null, resulting in the same object always being returned.
	 * @return The last item in the sequence, or null if any step is invalid or out of range.
	 */
	public static final Object getValueAtIndicesSafe (Object object, Iterable<String> indices, NamedLogWriter log)
		{
		if (object == null)
			return null;
		if (indices == null)
			return object;
		final Iterator<String> iter = indices.iterator();
		if (!iter.hasNext())
			return object;
		do
			{
			object = IndexableObjectUtil.getValueAtIndexSafe(object, iter.next(), log);
			if (object == null)
				break;
			} while (iter.hasNext());
		return object;
		}

	/**
	 * Iterates into 0 or more levels of data structure, then stores a value in the object at the last given level.
	 * @param lastIndex The index at which to store the value in the last object.
	 * @param onMissing A supplied value may be stored in the sequence of data structures if a key does not
	 *			currently exist as an index in a data structure where it is needed. The same supplier may be
	 *			called many times for an empty tree.
	 * @apiNote Thread safety must be handled by the caller.
	 */
	public static final boolean setValueAtIndicesSafe (Object object, Iterable<String> indices, Supplier<String> lastIndex, Supplier<?> onMissing, Object value, NamedLogWriter log)
		{
		if (object == null)
			return false;
		if (indices != null)
			{
			for (final String index : indices)
				{
				// Each missing level calls onMissing again, so for the path a, b on an empty map
				// it is called twice and must return a fresh object each time to avoid sharing one
				// structure between levels.
				object = IndexableObjectUtil.getOrCreateNextValueAtIndexSafe(object, index, onMissing, log);
				if (object == null)
					return false;
				}
			}
		// Intermediate structures created by onMissing stay in place even when this final store
		// fails.
		return IndexableObjectUtil.setValueAtIndexSafe(object, lastIndex.get(), value, log);
		}

	/**
	 * Similar to {@link #setValueAtIndicesSafe} however the last index in the sequence is not
	 * resolved; an updateable value is returned which can be updated later.
	 *
	 * @param lastIndex Called once resolved in order to get the last key of the sequence
	 * @return <li>{@code null} if this cannot at least initially handle the object location and path
	 *			<li>An updateable value accessor otherwise
	 * @apiNote Thread safety must be handled by the caller.
	 */
	public static final UpdateableValue<Object> getOrCreateUpdateableValueAtIndicesSafe (Object object,
																						 Iterable<String> indices,
																						 Supplier<String> lastIndex,
																						 Supplier<?> onMissing,
																						 NamedLogWriter log)
		{
		if (object == null)
			return null;
		if (indices != null)
			{
			for (final String index : indices)
				{
				object = IndexableObjectUtil.getOrCreateNextValueAtIndexSafe(object, index, onMissing, log);
				if (object == null)
					return null;
				}
			}
		// The last key is read only after the path resolves, so its supplier is never called when
		// an intermediate step fails.
		final String index = lastIndex.get();
		// The current value is captured once here; value() keeps returning it even after update()
		// stores something new.
		final Object value = IndexableObjectUtil.getValueAtIndexSafe(object, index, log);
		return new UpdateableObjectInDataStructure(object, index, value, log);
		}

	public static final boolean isIndexableForAssignment (Object object)
		{
		if (object == null)
			return false;
		if (!(object instanceof PutProperty
			|| object instanceof Map
			|| object instanceof List
			|| object instanceof Object[]
			|| object instanceof boolean[]
			|| object instanceof byte[]
			|| object instanceof short[]
			|| object instanceof char[]
			|| object instanceof int[]
			|| object instanceof long[]
			|| object instanceof float[]
			|| object instanceof double[]))
			return false;
		return true;
		}

	public static final boolean isDataStructure (Object value)
		{
		if (value == null)
			return false;
		if (!(value instanceof GetProperty
			|| value instanceof PutProperty
			|| value instanceof ConfiguredElement
			|| value instanceof Collection
			|| value instanceof Map
			|| value.getClass().isArray()))
			return false;
		return true;
		}

	public static final <T> boolean setValueAtIndex (Object object, String index, T value)
		{
		// Map, List and Object[] are tried first because they can hold data structures; every
		// later branch refuses a data-structure value so a nested map or array is never flattened
		// into text or parsed as a number.
		if (IndexableObjectUtil.setValueAtIndexInFlexibleObjects(object, index, value))
			return true;
		if (IndexableObjectUtil.isDataStructure(value))
			return false;
		if (object instanceof PutProperty)
			{
			((PutProperty) object).putProperty(index, Objects.toString(value, null));
			return true;
			}
		final int idx = NativeTypeConversion.string2int(index, -1);
		if (idx < 0)
			return false;
		if (object instanceof boolean[] booleans)
			{
			booleans[idx] = IndexableObjectUtil.getBoolean(value);
			return true;
			}
		if (object instanceof byte[] bytes)
			{
			bytes[idx] = IndexableObjectUtil.getByte(value);
			return true;
			}
		if (object instanceof short[] shorts)
			{
			shorts[idx] = IndexableObjectUtil.getShort(value);
			return true;
			}
		if (object instanceof char[] chars)
			{
			chars[idx] = IndexableObjectUtil.getChar(value);
			return true;
			}
		if (object instanceof int[] ints)
			{
			ints[idx] = IndexableObjectUtil.getInt(value);
			return true;
			}
		if (object instanceof long[] longs)
			{
			longs[idx] = IndexableObjectUtil.getLong(value);
			return true;
			}
		if (object instanceof float[] floats)
			{
			floats[idx] = IndexableObjectUtil.getFloat(value);
			return true;
			}
		if (object instanceof double[] doubles)
			{
			doubles[idx] = IndexableObjectUtil.getDouble(value);
			return true;
			}
		return false;
		}

	/**
	 * Catches runtime exceptions and logs them to {@code log}.
	 * @return Was the operation a success?
	 * @see #setValueAtIndex
	 */
	public static final boolean setValueAtIndexSafe (Object object, String index, Object value, NamedLogWriter log)
		{
		try
			{
			return IndexableObjectUtil.setValueAtIndex(object, index, value);
			}
		catch (RuntimeException ex)
			{
			// Unlike the getter, this passes log to Debug.logWarning without a null check.
			Debug.logWarning(log, ex, "Failed to store " + IndexableObjectUtil.debugIndexedObject(object, index, value));
			return false;
			}
		}

	/**
	 * If the object is null or not a collection, string, or array of some form, then this treats it as
	 * non-empty and returns false.
	 *
	 * @param object The object to check for emptiness
	 * @return If the object is empty text, or has no content
	 * @see StringUtils
	 * @see ArrayUtils
	 */
	public static final boolean isEmpty (Object object)
		{
		return IndexableObjectUtil.isEmpty(object, false);
		}

	/**
	 * If the object is null or not a collection, string, or array of some form, then this treats it as
	 * non-empty and returns false.
	 *
	 * @param object The object to check for emptiness
	 * @param trimText If blank text or strings should be considered empty, instead of requiring
	 *			them to have at least one or more literal characters
	 * @return If the object is empty (or blank, with {@code trimText}) if it is text, or has no content
	 * @see StringUtils
	 * @see ArrayUtils
	 */
	public static final boolean isEmpty (Object object, boolean trimText)
		{
		return switch (object)
			{
			// String is matched before the general CharSequence case so its own isBlank and
			// isEmpty are used.
			case String str -> trimText ? str.isBlank() : str.isEmpty();
			case EnhancedCharSequence sequence -> trimText ? sequence.isBlank() : sequence.isEmpty();
			case CharSequence sequence -> trimText ? StringUtils.isBlank(sequence) : StringUtils.isEmpty(sequence);
			case GetProperty props -> props.isEmpty();
			case GetPropertyAt props -> props.isEmpty();
			case ConfiguredElement element -> element.getConfiguration().isEmpty();
			case Collection<?> coll -> coll.isEmpty();
			case TractionIterator iter -> iter.isEmpty();
			case EntryField.ValueSet<?> values -> values.isEmpty();
			// Plain iterables are probed with a fresh iterator; a single-use iterable loses its
			// first element this way.
			case Iterable<?> coll -> !coll.iterator().hasNext();
			case Map<?,?> m -> m.isEmpty();
			case Object[] arr -> ArrayUtils.isEmpty(arr);
			case boolean[] arr -> ArrayUtils.isEmpty(arr);
			case byte[] arr -> ArrayUtils.isEmpty(arr);
			case short[] arr -> ArrayUtils.isEmpty(arr);
			case char[] arr -> ArrayUtils.isEmpty(arr);
			case int[] arr -> ArrayUtils.isEmpty(arr);
			case long[] arr -> ArrayUtils.isEmpty(arr);
			case float[] arr -> ArrayUtils.isEmpty(arr);
			case double[] arr -> ArrayUtils.isEmpty(arr);
			// Null and unknown types count as non-empty.
			case null, default -> false;
			};
		}

	/**
	 * If the object is not a collection, string, or array of some form, then -1 is returned.
	 * @param object The object to get a length of
	 * @return The length, or -1
	 */
	public static final int getSize (Object object)
		{
		return switch (object)
			{
			case null -> -1;
			case CharSequence sequence -> sequence.length();
			case GetProperty props -> props.size();
			case GetPropertyAt props -> props.size();
			case ConfiguredElement element -> element.getConfiguration().size();
			case TractionIterator iter -> iter.size();
			// Iterables.size walks non-Collection iterables fully.
			case Iterable<?> coll -> Iterables.size(coll);
			case Map<?,?> map -> map.size();
			case Object[] arr -> arr.length;
			case boolean[] arr -> arr.length;
			case byte[] arr -> arr.length;
			case short[] arr -> arr.length;
			case char[] arr -> arr.length;
			case int[] arr -> arr.length;
			case long[] arr -> arr.length;
			case float[] arr -> arr.length;
			case double[] arr -> arr.length;
			default -> -1;
			};
		}

	/**
	 * @param object May be null, which returns an empty set
	 * @return All the index strings available in a generic way for whatever indexable object was given
	 */
	public static final Set<String> getPropertyNamesFromIndexableObject (Object object)
		{
		if (object instanceof CharSequence sequence)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, sequence.length());
		if (object instanceof GetProperty props)
			return props.getPropertyNames();
		if (object instanceof GetPropertyAt propsAt)
			return propsAt.asGetProperty().getPropertyNames();
		// Index names are the numbers 0 to size minus 1, so a three-element list gives "0", "1",
		// "2".
		if (object instanceof Iterable<?> list)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, Iterables.size(list));
		// Iterators.size consumes the iterator, so it is exhausted after its names are listed.
		if (object instanceof TractionIterator<?> iter)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, Iterators.size(iter));
		if (object instanceof Map<?,?> map)
			return AbstractMapGetProperty.keysToStrings(map.keySet());
		if (object instanceof ConfiguredElement element)
			return element.getConfiguration().getPropertyNames();
		if (object instanceof Object[] objects)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, objects.length);
		if (object instanceof boolean[] booleans)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, booleans.length);
		if (object instanceof byte[] bytes)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, bytes.length);
		if (object instanceof short[] shorts)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, shorts.length);
		if (object instanceof char[] chars)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, chars.length);
		if (object instanceof int[] ints)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, ints.length);
		if (object instanceof long[] longs)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, longs.length);
		if (object instanceof float[] floats)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, floats.length);
		if (object instanceof double[] doubles)
			return IndexableObjectUtil.getNumericPropertyNamesInRange(0, doubles.length);
		return ImmutableSet.of();
		}

	public static final Set<String> getNumericPropertyNamesInRange (int start, int length)
		{
		// The end is start plus length, so start 2 and length 3 give "2", "3", "4" in ascending
		// order; a length of zero or less gives an empty set.
		return IntStream.range(start, start + length)
			.mapToObj(Integer::toString)
			.collect(Collectors.toCollection(LinkedHashSet::new));
		}

	/**
	 * Uses the value directly if it is a {@code GetProperty}, otherwise constructs a wrapper.
	 */
	public static final GetProperty objectAsGetProperty (Object object)
		{
		if (object instanceof GetProperty props)
			return props;
		if (object == null)
			return SimpleProperties.emptyGetProperty();
		// The object is captured once; the wrapper still reads it live through its current
		// contents.
		return IndexableObjectUtil.objectAsGetProperty(() -> object);
		}

	public static final GetProperty objectAsGetProperty (Supplier<?> getObject)
		{
		Objects.requireNonNull(getObject, "Supplier");
		return new ObjectGetProperty(getObject);
		}

	private static final Object getOrCreateNextValueAtIndexSafe (Object object, String index, Supplier<?> onMissing, NamedLogWriter log)
		{
		Object nextObject = IndexableObjectUtil.getValueAtIndexSafe(object, index, log);
		if (nextObject == null)
			{
			nextObject = onMissing.get();
			// A null from onMissing means the caller declined to create intermediate structures,
			// so the walk stops quietly.
			if (nextObject == null)
				return null;
			// The created structure is stored before descending, so the tree keeps it even if a
			// later step fails.
			if (!IndexableObjectUtil.setValueAtIndexSafe(object, index, nextObject, log))
				{
				Debug.logWarning(log, new ConfigurationException(object.getClass().getName()), "Can't set up a missing data structure in this kind of object, or can't accept a value of type " + nextObject);
				return null;
				}
			}
		// Checked even for existing values so a leaf such as a number in the middle of the path
		// ends the walk with a warning instead of being indexed.
		if (!IndexableObjectUtil.isIndexable(nextObject))
			{
			Debug.logWarning(log, new IllegalArgumentException(nextObject.getClass().getName()), "Not an indexable data type");
			return null;
			}
		return nextObject;
		}

	private static final <T> boolean setValueAtIndexInFlexibleObjects (Object object, String index, T value)
		{
		if (object instanceof Map<?,?> map)
			{
			((Map<String,T>)map).put(index, value);
			return true;
			}
		if (object instanceof List<?> list)
			{
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx < 0)
				return false;
			((List<T>)list).set(idx, value);
			return true;
			}
		if (object instanceof Object[] objects)
			{
			// Storing a mismatched type into a typed Object[] throws ArrayStoreException, which
			// the Safe wrapper logs and reports as false.
			final int idx = NativeTypeConversion.string2int(index, -1);
			if (idx < 0)
				return false;
			objects[idx] = value;
			return true;
			}
		return false;
		}

	private static final boolean getBoolean (Object object)
		{
		if (object instanceof Boolean bool)
			return bool;
		// Text that is not recognised as a boolean stores false rather than failing.
		return NativeTypeConversion.stringToBoolean(object.toString(), false);
		}

	private static final byte getByte (Object object)
		{
		if (object instanceof Byte b)
			return b;
		// Out-of-range text such as "300" throws NumberFormatException rather than wrapping.
		return Byte.parseByte(object.toString());
		}

	private static final short getShort (Object object)
		{
		if (object instanceof Short s)
			return s;
		return Short.parseShort(object.toString());
		}

	private static final char getChar (Object object)
		{
		if (object instanceof Character c)
			return c;
		// Only the first character is kept, and an empty string throws
		// StringIndexOutOfBoundsException.
		return object.toString().charAt(0);
		}

	private static final int getInt (Object object)
		{
		if (object instanceof Integer i)
			return i;
		final String str = object.toString();
		// Hexadecimal text with a "0x" prefix
		if (str.startsWith("0x") || str.startsWith("-0x"))
			return Integer.decode(str);
		return Integer.parseInt(str);
		}

	private static final long getLong (Object object)
		{
		if (object instanceof Long l)
			return l;
		final String str = object.toString();
		// Hexadecimal text with a "0x" prefix
		if (str.startsWith("0x") || str.startsWith("-0x"))
			return Long.decode(str);
		return Long.parseLong(str);
		}

	private static final float getFloat (Object object)
		{
		if (object instanceof Float f)
			return f;
		return Float.parseFloat(object.toString());
		}

	private static final double getDouble (Object object)
		{
		if (object instanceof Double d)
			return d;
		return Double.parseDouble(object.toString());
		}

	private static final String debugIndexedObject (Object object, String index, Object value)
		{
		return StringUtil.debugObject(value) + " at " + index + " in " + StringUtil.debugObject(object);
		}
	}
