package com.bralatix.sdk.props;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * A utility that handles loads and saves arrays of objects that each
 * inherit from {@link ComplexProperty}. This function can be
 * useful for handling subscriptions and the like.
 * 
 * <br><br>
 * 
 * If you'd like to try to limit the number of items that should be loaded 
 * or saved then you need to specify a "count" property. This is what we 
 * will use to count the number of items. For example, let's say you want
 * to manage up to three widgets. You might have:
 * 
 * <pre>
 * widget_count: 3
 * widget_0_size=small
 * widget_0_color=blue
 * widget_1_size=medium
 * widget_1_color=green
 * widget_2_size=large
 * widget_2_color=red
 * </pre>
 * 
 * After loading an instance, each of the list items could be given the number
 * of their index value in the list.
 * 
 * <br><br>
 * 
 * Widget_0 will be the list item 0, widget_1 will be the list item 1. If there is 
 * no "count" attribute, then we will continuously count number of items to be loaded 
 * until a load fails.
 * 
 * <br><br>
 * 
 */
public class ComplexPropertyList<E extends ComplexProperty> implements ComplexProperty {


    /**
     * Turns the passed counts field into a list of the corresponding type.
     * This is one way to set up loading, for example, an array of "subscriptions"
     * in a JIS.
     *
     *
     * @param <E>
     * @param map
     * @param type
     * @return a list from a counts field
     */
    public static final <E extends ComplexProperty> List<E> map2list(Map<String,String> map, Class<E> type) {
        final ArrayList<E> list= new ArrayList<>();
        if (!map.isEmpty()) {
            final ComplexPropertyList<E> proplist= new ComplexPropertyList<>(null, list, type);
            proplist.loadInstance(SimpleProperties.asGetProperty(map));
        }
        return list;
    }


    /**
     * @deprecated
     *
     * @param <E>
     * @param store
     * @param type
     * @param list
     * @return true if items were loaded from the list
     *
     * @see #loadList(java.lang.String, com.bralatix.sdk.props.GetProperty, java.lang.Class, java.util.List, char)
     */
    @Deprecated
    public static final <E extends ComplexProperty> boolean loadList(GetProperty store, Class<E> type, List<E> list) {
        // A null name puts the indexes at the top level, so keys look like "0_size".
        return loadList(null,store,type,list);
    }

     public static final <E extends ComplexProperty> boolean loadList(String name, GetProperty store, Class<E> type, List<E> list) {
         return loadList(name,store,type,list,'_');
     }

     /**
     * Load a list of complex property classes from a list. This can be useful
     * if you want to allow the configuration to handle a variable number of items.
     * If you want to create a potentially variable number of configs for your
     * component, you can implement the ComplexProperty interface for the type
     * you want to load, and then set up a property that can be loaded using a
     * list.
     *
     * @param name
     * @param <E>
     * @param store
     * @param type
     * @param list
     * @return true if items were loaded from the list
     * @throws TractionRuntimeException
     */
    public static final <E extends ComplexProperty> boolean loadList(String name, GetProperty store, Class<E> type, List<E> list, char spaceSeparator) {
        // The name is joined directly to the index, so name "widget_" gives "widget_0". The
        // separator then comes before each property name.
        final ComplexPropertyList<E> proplist= new ComplexPropertyList<>(name,list,type,spaceSeparator);
        return proplist.loadInstance(store);
    }



     public static final <E extends ComplexProperty> void saveList(String name, GetPutProperty store, Class<E> type, List<E> list) {
         saveList(name,store,type,list,'_');
     }

    public static final <E extends ComplexProperty> void saveList(String name, GetPutProperty store, Class<E> type, List<E> list, char spaceSeparator) {
        final ComplexPropertyList<E> proplist= new ComplexPropertyList<>(name, list, type, spaceSeparator);
        proplist.saveInstance(store);
    }


    /**
     * Passing a null type is fine here because saving never creates instances.
     */
    public static final <E extends ComplexProperty> Map<String,String> list2map(List<E> list) {
        final HashMap<String,String> map=new HashMap<>();
        if (!list.isEmpty()) {
            final ComplexPropertyList<E> proplist= new ComplexPropertyList<>(null, list, null);
            proplist.saveInstance(SimpleProperties.asGetPutProperty(map));
        }
        return map;
    }


    public static final <E extends ComplexProperty> List<E> getListFromSerialization(String serialization, Class<E> type) {
        final HashMap<String,String> map=new HashMap<>();
        NativeTypeConversion.string2map(serialization, map);
        return map2list(map, type);
    }

    public static final <E extends ComplexProperty> String getSerializationFromList(List<E> list) {
        // A null list gives null, while an empty list gives the serialization of an empty map.
        if (list==null) {
            return null;
        }
        return NativeTypeConversion.map2string(list2map(list),true);
    }

    // the list to read properties into
    private final List<E> list;

    // the class of the property that should be loaded
    private final Class<E> type;

    // the property namespace to save/load the property
    private final String name;

    // the character to put between the prefix and the list position
    private final char spaceSeparator;

    /**
     * Create a simple property list for the given type, each instance will be named and
     * separated by an underscore ('_') (see {@link #ComplexPropertyList(java.lang.String, java.util.List, java.lang.Class, char) }).
     *
     * @param name the prefix for the list (&lt;name&gt;_number_propname). If you specify null,
     *        the list numbers will be placed at the top level
     * @param list the list to add to
     * @param type the type to instantiate
     *
     * @see #ComplexPropertyList(java.lang.String, java.util.List, java.lang.Class, char)
     */
    public ComplexPropertyList(String name, List<E> list, Class<E> type) {
        this(name,list,type,'_');
    }

    /**
     * Create a simple property list for the given type.
     *
     * @param name the prefix for the list (&lt;name&gt;_&lt;number&gt;_&lt;propname&gt;). If you specify null,
     *        the list numbers will be placed at the top level
     * @param list the list to add to
     * @param type the type to instantiate
     * @param spaceSeparator character (usually white-space) to separate this property from its name
     */
    public ComplexPropertyList(String name, List<E> list, Class<E> type, char spaceSeparator) {
        this.list=list;
        this.type=type;
        this.name=name;
        this.spaceSeparator=spaceSeparator;
    }


    // Instance Utilities
    // --------------------------------------------------------------

    /** get namespace for this position */
    private final String instanceNs(int i) {
        // No separator is added between name and index; any separator must already be part of
        // name.
        return name==null ? String.valueOf(i) : name+i;
    }


    /**
     * @return the list we add to after loading
     */
    public final List<E> getList() {
        return list;
    }


    // Load
    // --------------------------------------------------------------

    /**
     * Add properties to the list discovered rooted at the passed namespace.
     *
     * @throws TractionRuntimeException
     */
    @Override
    public boolean loadInstance(GetProperty namespace) {
        // With no list to fill, nothing is loaded and the result is false.
        if (list==null) {
            return false;
        }
        try {
            int i=0;

            // look for the "count" property
            int count= SimpleProperties.loadInt(namespace, "count", -1);

            // With count 3, indexes 0, 1 and 2 are tried; a failed load at index 1 stops the loop
            // early even though count was given.
            boolean keepGoing = count<0 ? true : count>i;
            final IntFunction<E> creator=getInstanceCreator();
            while (keepGoing) {
                final E cur=creator.apply(i);
                // A failed item is not added, and it ends the loop.
                keepGoing=cur.loadInstance(namespace.getNamespace(instanceNs(i),spaceSeparator));
                if (keepGoing) {
                    list.add(cur);
                    i++;
                    // keep reading while there is no count property, or fewer than count items have been read
                    keepGoing = count<0 ? true : count>i;
                }
            }
        }
        catch (Exception e) {
            throw TractionRuntimeException.fromException(e);
        }

        return !list.isEmpty();
    }



    /**
     * A constructor taking int receives the item's index; otherwise the no-argument constructor is
     * used.
     */
    private final IntFunction<E> getInstanceCreator() {
        try {
            // This is looked up once per load, not once per item.
            final Constructor<E> constructor=type.getConstructor(int.class);
            return (instanceIndex) -> {
                try {
                    return constructor.newInstance(instanceIndex);
                } catch (ReflectiveOperationException e) {
                    throw new TractionRuntimeException(e);
                }
            };

        }
        catch (SecurityException e) {
            Debug.logWarning(Debug.config, e, "Failed to create a new instance of "+type+" via an (int) constructor");
        }
        catch (NoSuchMethodException e) {
            Debug.logInfo(Debug.config,e,"No (int) constructor for "+type);
        }
        // fall back to the no-argument constructor
        return (instanceIndex) -> {
            try {
                return type.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new TractionRuntimeException(e);
            }
        };
    }

    // Save
    // --------------------------------------------------------------


    @Override
    public void saveInstance(GetPutProperty namespace) {
        // A null list saves nothing.
        final int sz=list!=null ? list.size() : 0;
        for (int i=0; i<sz; i++) {
            final ComplexProperty cur=list.get(i);
            if (cur!=null) {
                // No count property is written here, so loading relies on stopping at the first
                // index that fails.
                cur.saveInstance(namespace.getNamespace(instanceNs(i),spaceSeparator));
            }
        }

    }



}
