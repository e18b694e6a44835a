/*
 * Loads and saves a collection of ComplexProperty elements in a property store. Static helpers
 * wrap this for lists, insertion-ordered sets, plain string maps and a serialized string form;
 * maps go through SimpleProperties adapters and strings through NativeTypeConversion. Loading
 * builds each element reflectively from the element type and stops at the first element whose
 * loadInstance returns false, or at an optional count. Saving writes elements in iteration order,
 * one namespace per index.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.function.IntFunction;

/**
 * <p>
 * Saves/loads a {@link Collection} of {@link ComplexProperty ComplexProperties} to/from a {@link GetPutProperty}.
 * </p>
 * 
 * <p>
 * Each element is stored in its own namespace, named by the optional list name followed by the element's index.
 * </p>
 * 
 * @param <E> A {@link ComplexProperty} implementation.
 */
public class ComplexPropertyList<E extends ComplexProperty> implements ComplexProperty
{
/**
 * An empty map skips loading and yields an empty list; the list name is null, so elements are read
 * from namespaces named by the bare indices 0, 1 and so on.
 */
public static final <E extends ComplexProperty> List<E> map2list(final Map<String, String> map, final Class<E> type)
  {
    final ArrayList<E> list = new ArrayList<>();
    if (!map.isEmpty())
    {
      final ComplexPropertyList<E> proplist = new ComplexPropertyList<>(null, list, type);
      proplist.loadInstance(SimpleProperties.asGetProperty(map));
    }
    return list;
  }


/**
 * Works like map2list but collects into a LinkedHashSet, so an element equal to an earlier one is
 * dropped while load order is kept.
 */
public static final <E extends ComplexProperty> SequencedSet<E> map2sequencedSet(final Map<String, String> map, final Class<E> type)
  {
    final LinkedHashSet<E> list = new LinkedHashSet<>();
    if (!map.isEmpty())
    {
      final ComplexPropertyList<E> proplist = new ComplexPropertyList<>(null, list, type);
      proplist.loadInstance(SimpleProperties.asGetProperty(map));
    }
    return list;
  }


@Deprecated
public static final <E extends ComplexProperty> boolean loadList(final GetProperty store, final Class<E> type, final List<E> list)
  {
    return loadList(null, store, type, list);
  }


public static final <E extends ComplexProperty> boolean loadList(final String name, final GetProperty store, final Class<E> type, final List<E> list)
  {
    return loadList(name, store, type, list, '_');
  }


/**
 * Elements are appended to the given list, which is not cleared first; the result is true whenever
 * the list ends non-empty, which counts elements it already held.
 */
public static final <E extends ComplexProperty> boolean loadList(
    final String name,
    final GetProperty store,
    final Class<E> type,
    final List<E> list,
    final char spaceSeparator)
  {
    final ComplexPropertyList<E> proplist = new ComplexPropertyList<>(name, list, type, spaceSeparator);
    return proplist.loadInstance(store);
  }


public static final <E extends ComplexProperty> void saveList(
    final String name,
    final GetPutProperty store,
    final Class<E> type,
    final List<E> list)
  {
    saveList(name, store, type, list, '_');
  }


public static final <E extends ComplexProperty> void saveList(
    final String name,
    final GetPutProperty store,
    final Class<E> type,
    final List<E> list,
    final char spaceSeparator)
  {
    final ComplexPropertyList<E> proplist = new ComplexPropertyList<>(name, list, type, spaceSeparator);
    proplist.saveInstance(store);
  }


/**
 * type is passed as null here; saveInstance never reads it. Null elements are skipped but still
 * use up an index.
 */
public static final <E extends ComplexProperty> Map<String, String> list2map(final Collection<E> list)
  {
    final Map<String, String> map = new HashMap<>();
    if (!list.isEmpty())
    {
      final ComplexPropertyList<E> proplist = new ComplexPropertyList<>(null, list, null);
      proplist.saveInstance(SimpleProperties.asGetPutProperty(map));
    }
    return map;
  }


public static final <E extends ComplexProperty> List<E> getListFromSerialization(final String ser, final Class<E> type)
  {
    final Map<String, String> map = new HashMap<>();
    NativeTypeConversion.string2map(ser, map);
    return map2list(map, type);
  }


public static final <E extends ComplexProperty> SequencedSet<E> getSequencedSetFromSerialization(final String ser, final Class<E> type)
  {
    final Map<String, String> map = new HashMap<>();
    NativeTypeConversion.string2map(ser, map);
    return map2sequencedSet(map, type);
  }


/**
 * A null collection gives null, while an empty one gives the serialization of an empty map.
 */
public static final <E extends ComplexProperty> String getSerializationFromList(final Collection<E> list)
  {
    if (list == null)
      return null;
    final Map<String, String> map = list2map(list);
    return NativeTypeConversion.map2string(map, true);
  }


private final Collection<E> data;
private final Class<E> type;
private final String name;
private final char spaceSeparator;


public ComplexPropertyList(final String name, final Collection<E> data, final Class<E> type)
  {
    this(name, data, type, '_');
  }


public ComplexPropertyList(final String name, final Collection<E> data, final Class<E> type, final char spaceSeparator)
  {
    this.data = data;
    this.type = type;
    this.name = name;
    this.spaceSeparator = spaceSeparator;
  }


/**
 * With name "item", element 3 lands in namespace "item3"; with no name it is "3".
 */
private final String instanceNs(final int i)
  {
    return name == null ? String.valueOf(i) : (name + i);
  }


public final Collection<E> getCollection()
  {
    return data;
  }


public final List<E> getList()
  {
    // Returns the backing collection itself when it is a List, so changes show through; otherwise
    // returns a fresh copy.
    if (data instanceof List<E> list)
      return list;
    else
      return new ArrayList<>(data);
  }


@Override
public boolean loadInstance(final GetProperty namespace)
  {
    // A null collection loads nothing and reports false.
    if (data == null)
      return false;
    try
    {
      final IntFunction<E> creator = getInstanceCreator();
      int i = 0;
      // An optional "count" property limits the number of elements loaded
      final int count = SimpleProperties.loadInt(namespace, "count", -1);
      // With count 2, elements 0 and 1 load, then i reaches 2 and the loop ends without asking for
      // element 2; with no count (-1), loading runs until an element's loadInstance returns false.
      boolean keepGoing = (count < 0) || (count > i);
      while (keepGoing)
      {
        final E cur = creator.apply(i);

        // An element that fails to load is created but not added, and no higher index is read
        // after it.
        keepGoing = cur.loadInstance(namespace.getNamespace(instanceNs(i), spaceSeparator));
        if (keepGoing)
        {
          data.add(cur);
          ++i;
          keepGoing = (count < 0) || (count > i);
        }
      }
    }
    catch (final Exception e)
    {
      // Checked and runtime failures from construction or loading are rethrown as
      // TractionRuntimeException.
      throw TractionRuntimeException.fromException(e);
    }
    return !data.isEmpty();
  }


private final IntFunction<E> getInstanceCreator()
  {
    try
    {
      // Integer.TYPE asks for a constructor taking a primitive int, which receives the element's
      // index.
      final Constructor<E> constructor = type.getConstructor(Integer.TYPE);
      return (final int instanceIndex) ->
        {
          try
          {
            return constructor.newInstance(instanceIndex);
          }
          catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException e)
          {
            throw new TractionRuntimeException(e);
          }
        };
    }
    catch (final SecurityException e)
    {
      Debug.logWarning(Debug.config, e, "Failed to create a new instance of " + type + " via an (int) constructor");
    }
    catch (final NoSuchMethodException e)
    {
      Debug.logInfo(Debug.config, e, "No (int) constructor for " + type);
    }
    // Reached when the int constructor is missing or not accessible; if the public no-arg
    // constructor is missing too, this throws once here rather than per element.
    final Constructor<E> constructor;
    try
    {
      constructor = type.getConstructor();
    }
    catch (final NoSuchMethodException e)
    {
      throw new TractionRuntimeException(e);
    }
    return (final int instanceIndex) ->
      {
        try
        {
          return constructor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
          throw new TractionRuntimeException(e);
        }
      };
  }


@Override
public void saveInstance(final GetPutProperty namespace)
  {
    if (data == null)
      return;
    int i = 0;
    // i advances for null elements too, so namespace indices match positions in the collection.
    for (final ComplexProperty prop : data)
    {
      if (prop != null)
        prop.saveInstance(namespace.getNamespace(instanceNs(i), spaceSeparator));

      ++i;
    }
  }
}
