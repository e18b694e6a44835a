package com.bralatix.sdk.props;

import com.bralatix.sdk.TractionRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * list of {@code XMLTagProperty} entries, serialized as a sequence of XML tags.
 */
@Deprecated
public final class XMLTagPropertyList<E extends XMLTagProperty>
  implements ComplexProperty
{
    protected List<E> list;
    protected Class<E> type;
    
    public XMLTagPropertyList(Class<E> elementType) {
        this(new ArrayList<E>(), elementType);
    }
    public XMLTagPropertyList(List<E> list, Class<E> elementType) {
        super();
        this.list = list;
        type = elementType;
    }
    
    /*
     * load a list of complex properties from gp and translate it
     * into an {@code XMLTagPropertyList} of the requested element type.
     */
    public final static <T extends ComplexProperty,E extends XMLTagProperty> XMLTagPropertyList<E> fromComplexPropertyList(GetProperty gp, String xmlTagAlias, Class<T> ccpType, Class<E> ceType) {
        // The complex properties are collected into this local list through cpl, then converted
        // one by one.
        List<T> list = new ArrayList<>();
        ComplexPropertyList<T> cpl = new ComplexPropertyList<>(null, list, ccpType);
        cpl.loadInstance(gp);
        return fromComplexPropertyList(list, xmlTagAlias, ceType);
    }
    /*
     * translate a list of complex properties
     * into an {@code XMLTagPropertyList} of the requested element type.
     */
    public final static <T extends ComplexProperty,E extends XMLTagProperty> XMLTagPropertyList<E> fromComplexPropertyList(List<T> list, String xmlTagAlias, Class<E> ceType) {
        // Elements are made by reflection, so ceType needs an accessible no-argument constructor;
        // any failure is rethrown as a TractionRuntimeException.
        XMLTagPropertyList<E> ret = new XMLTagPropertyList<>(new ArrayList<E>(), ceType);
        try {
            for (ComplexProperty cp : list) {
                E p = ceType.newInstance();
                p.fromComplexProperty(xmlTagAlias, cp);
                ret.list.add(p);
            }
        } catch (Exception ex) {
            throw new TractionRuntimeException(ex);
        }
        return ret;
    }

    public final static <T extends ComplexProperty,E extends XMLTagProperty> ComplexPropertyList<T> toComplexPropertyList(GetProperty gp, Class<E> ceType, Class<T> ccpType) {
        XMLTagPropertyList<E> p = new XMLTagPropertyList<>(ceType);
        p.loadInstance(gp);
        return p.toComplexPropertyList(ccpType);
    }
    public final static <T extends ComplexProperty> ComplexPropertyList<T> toComplexPropertyList(GetProperty gp, Class<T> ccpType) {
        return toComplexPropertyList(gp, XMLTagProperty.class, ccpType);
    }
    
    /**
     * An entry whose toComplexProperty returns false is skipped; a reflection failure stops
     * conversion and is rethrown as a TractionRuntimeException.
     */
    public final <T extends ComplexProperty> ComplexPropertyList<T> toComplexPropertyList(Class<T> ccpType) {
        ComplexPropertyList<T> ret = new ComplexPropertyList<>(null, new ArrayList<T>(), ccpType);
        try {
            for (XMLTagProperty p : list) {
                T cp = ccpType.newInstance();
                if (p.toComplexProperty(cp)) {ret.getList().add(cp);}
            }
        } catch (Exception ex) {
            throw new TractionRuntimeException(ex);
        }
        return ret;
    }
    
    public final List<E> getList() {
        return list;
    }
    
    @Override
    public boolean loadInstance(GetProperty gp) {
        // A null list always gives false without reading gp.
        boolean ret = false;
        if (list != null) {
            String str = getXML(gp);
            loadInstance(str);
            ret = list.size() > 0;
        }
        return ret;
    }
    
    /**
     * Parses tags one after another, each starting at the previous tag's end offset, until one
     * fails to load. New entries are appended, so entries already in the list are kept. A null
     * string leaves the list unchanged.
     */
    public boolean loadInstance(String str) {
        if (str != null) {
            try {
                boolean keepGoing = true;
                int offset = -1;
                while (keepGoing) {
                    E cur = type.newInstance();
                    keepGoing = cur.loadInstance(str, offset);
                    if (keepGoing) {
                        list.add(cur);
                        offset = cur.getEndOffset();
                    }
                }
            } catch (Exception ex) {
                throw new TractionRuntimeException(ex);
            }
        }
        // Returns true whenever the list is non-empty, including entries that were there before
        // this call.
        return (list.size() > 0);
    }
    
    public String getXML(GetProperty gp) {
        return SimpleProperties.loadString(gp, null, null);
    }
    
    @Override
    public void saveInstance(GetPutProperty pp) {
        // A null list saves a null value rather than an empty string.
        if (list == null) {
            SimpleProperties.saveString(pp, null, null);
        } else {
            SimpleProperties.saveString(pp, null, getSerializationFromList(list, type));
        }
    }

    public final static <E extends XMLTagProperty> List<E> getListFromSerialization(String serialization, Class<E> type) {
        ArrayList<E> l = new ArrayList<>();
        XMLTagPropertyList<E> proplist = new XMLTagPropertyList<>(l, type);
        proplist.loadInstance(serialization);
        return l;
    }
    
    /**
     * Tags are concatenated with no separator; an empty list gives "". The type argument is not
     * used.
     */
    public final static <E extends XMLTagProperty> String getSerializationFromList(List<E> list, Class<E> type) {
        var ret = new StringBuilder();
        if (!list.isEmpty()) {
            for (E cur : list) {
                ret.append(cur.getXMLTag());
            }
        }
        return ret.toString();
    }

    /**
     * @return this object, serialized as an XML fragment containing one top-level node
     * per entry in the list backing this object.
     * @implNote implement by return {@code getSerializationFromList(list, type)}.
     */
    public String getSerialization() {
        return getSerializationFromList(list, type);
    }
    
    @Override
    public String toString() {
        return type.getName() + ": " + String.valueOf(list);
    }
}
