package com.bralatix.sdk.props;

import com.bralatix.sdk.TractionRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of the given type of XMLTagProperty
 */
@Deprecated
public final class XMLTagPropertyList<E extends XMLTagProperty> implements ComplexProperty {

    private final List<E> list;
    private final Class<E> type;

    public static final <E extends XMLTagProperty> List<E> getListFromSerialization(String serialization, Class<E> type) {
      //XML Property to List
      ArrayList<E> list = new ArrayList<E>();
      // The list is shared with the wrapper, so items loaded through proplist land in the list
      // returned below.
      XMLTagPropertyList<E> proplist = new XMLTagPropertyList<E>(list, type);
      // A null serialization loads nothing and yields an empty list.
      proplist.loadInstance(serialization);
      return list;
    }

    /**
     * Concatenates each item's XML tag in list order with no separator; an empty list gives "".
     * The type argument is not used here.
     */
    public static final <E extends XMLTagProperty> String getSerializationFromList(List<E> list, Class<E> type) {
      StringBuilder ret = new StringBuilder();
      if (!list.isEmpty()) {
        for (E cur: list) {
          ret.append(cur.getXMLTag());
        }
      }
      return ret.toString();
    }

    /**
     * Create a new empty instance
     *
     * @param type the required type of the elements of the list
     */
    public XMLTagPropertyList(Class<E> type) {
        this(new ArrayList<E>(), type);
    }

    /**
     * Create a new instance with the given list
     *
     * @param list the line items to represent, if null calling loadInstance(GetProperty) will do nothing
     * @param type the required type of the elements of the list
     */
    public XMLTagPropertyList(List<E> list, Class<E> type) {
        this.list = list;
        this.type = type;
    }

    /**
     * @param translateList the list from which to pull the non xml data
     * @param nodeName the name of the xml tag
     * @param type the type of the line items
     * @return the xml tag line items
     */
    public static final <T extends ComplexProperty, E extends XMLTagProperty> XMLTagPropertyList<E> fromComplexPropertyList(Collection<T> translateList, String nodeName, Class<E> type) {
        // Every item in translateList becomes one new element, built with the public no-argument
        // constructor of type.
        XMLTagPropertyList<E> ret = new XMLTagPropertyList<E>(new ArrayList<E>(), type);
        //prepare
        Constructor<E> constructor;
        try {
            // The constructor is looked up once before the loop; a type without a public nullary
            // constructor fails here even when translateList is empty.
            constructor = type.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new TractionRuntimeException("Can't find the required nullary constructor for " + type + ".", e);
        }
        //translate
        for (ComplexProperty prop : translateList) {
            E xmlTagProp;
            try {
                xmlTagProp = constructor.newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
                throw new TractionRuntimeException("Failed to invoke " + constructor + " to create " + type + ".", e);
            }
            // Each new element is filled from the matching source property under the same
            // nodeName.
            xmlTagProp.fromComplexProperty(nodeName, prop);
            ret.list.add(xmlTagProp);
        }
        return ret;
    }

    public static final <T extends ComplexProperty, E extends XMLTagProperty> ComplexPropertyList<T> toComplexPropertyList(GetProperty store, Class<E> xmlType, Class<T> cpType) {
        XMLTagPropertyList<E> prop = new XMLTagPropertyList<E>(xmlType);
        prop.loadInstance(store);
        return prop.toComplexPropertyList(cpType);
    }

    public static final <T extends ComplexProperty> ComplexPropertyList<T> toComplexPropertyList(GetProperty store, Class<T> cpType) {
        // Uses the base XMLTagProperty type to parse, so only the target ComplexProperty type has
        // to be given.
        return toComplexPropertyList(store, XMLTagProperty.class, cpType);
    }

    public final <T extends ComplexProperty> ComplexPropertyList<T> toComplexPropertyList(Class<T> type) {
        //prepare
        ComplexPropertyList<T> ret = new ComplexPropertyList<T>(null, new ArrayList<T>(), type);

        Constructor<T> constructor;
        try {
            // The target type must have a public nullary constructor, or this throws before any
            // item is converted.
            constructor = type.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new TractionRuntimeException("Can't find the required nullary constructor for " + type + ".", e);
        }
        for (XMLTagProperty xmlTagProp : list) {
            T prop;
            try {
                prop = constructor.newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
                throw new TractionRuntimeException("Failed to invoke " + constructor + " to create " + type + ".", e);
            }
            // An item is added only when toComplexProperty reports success, so the result can be
            // shorter than list.
            if (xmlTagProp.toComplexProperty(prop)) {
                ret.getCollection().add(prop);
            }
        }
        //done
        return ret;
    }

    /**
     * Returns the list of XMLTagProperty
     */
    public final List<E> getList() {
        return list;
    }

    @Override
    public boolean loadInstance(GetProperty namespace) {
        // Follows the constructor contract: a null list makes loading a no-op that returns false.
        if (list == null) {
            return false;
        }
        String xmlTags = getXML(namespace);
        loadInstance(xmlTags);
        // True only when the list is non-empty afterwards, which includes items that were already
        // there before this call.
        return !list.isEmpty();
    }

    /**
     * Appends to the existing list without clearing it, so loading twice duplicates the items.
     */
    public boolean loadInstance(String xmlTags) {
        if(xmlTags != null) {
            Constructor<E> constructor;
            try {
                constructor = type.getConstructor();
            } catch (NoSuchMethodException e) {
                throw new TractionRuntimeException("Can't find the required nullary constructor for " + type + ".", e);
            }
            // -1 is passed to the first item, and each later item gets the end offset of the one
            // before it.
            int startOffset = -1;
            for (boolean keepGoing = true; keepGoing;) {
                E cur;
                //create a new instance
                try {
                    cur = constructor.newInstance();
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
                    throw new TractionRuntimeException("Failed to invoke " + constructor + " to create " + type + ".", e);
                }
                //The offset lets the new item pick up where the last one ended
                keepGoing = cur.loadInstance(xmlTags, startOffset);
                if (keepGoing) {
                    list.add(cur);
                    // If getEndOffset did not move past startOffset, the next item would start at
                    // the same place.
                    startOffset = cur.getEndOffset();
                }
            }
        }
        return !list.isEmpty();
    }

    /**
     * Returns the raw xml property stored in the given namespace.
     *
     * @param namespace the namespace
     * @return the entire xml property
     */
    public String getXML(GetProperty namespace) {
        // Reads the value stored under the null name of the namespace, which saveInstance writes
        // below.
        return SimpleProperties.loadString(namespace, null, null);
    }

    @Override
    public void saveInstance(GetPutProperty namespace) {
        if (list == null) {
            // A null list is saved as a null value under the same null name that getXML reads.
            SimpleProperties.saveString(namespace, null, null);
        }
        else {
            SimpleProperties.saveString(namespace, null, getSerializationFromList(list, type));
        }
    }

    public String getSerialization() {
        return getSerializationFromList(list, type);
    }

    @Override
    public String toString() {
        return type.getName() + ": " + String.valueOf(list);
    }
}
