package com.bralatix.sdk.props;

import java.util.HashMap;
import java.util.Map;

/**
 * class to hold a single property where the value is describable
 * as an XML tag, backed by a {@code MapPropertyStore} holding the tag's attributes.
 */
@Deprecated
public class XMLTagProperty
  extends ForwardingGetPutProperty
{
    private String nodeName = "";
    /**
     * Set while parsing so a list can resume after this tag; -1 means parsing starts from the
     * beginning.
     */
    private int endOffset = -1;
    private final MapPropertyStore store;
    
    public XMLTagProperty() {
        this(new HashMap<>());
    }
    public XMLTagProperty(Map<? super String, ? super String> map) {
        super();
        store = new MapPropertyStore("XMLTagProperty", map);
    }

    @Override
    public String toString() {
        return getXMLTag();
    }
    
    /**
     * Equality and hashCode use only the attribute store, so two tags with different node names or
     * end offsets still compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XMLTagProperty)) return false;
        return store.equals(((XMLTagProperty)obj).store);
    }
    
    @Override
    public int hashCode() {
        return store.hashCode();
    }

    @Override
    protected final GetPutProperty delegate() {
        return store;
    }
    
    public void setNodeName(String name) {
        nodeName = name;
    }
    public final String getNodeName() {
        return nodeName;
    }
    
    /**
     * Sets the node name, then lets the complex property write its fields as attributes into the
     * store.
     */
    public void fromComplexProperty(String name, ComplexProperty cp) {
        nodeName = name;
        cp.saveInstance(store.toReadWrite());
    }

    public <T extends ComplexProperty> boolean toComplexProperty(T to) {
        return to.loadInstance(store.toReadOnly());
    }
    
    /**
     * load this property from the XML tag stored in the passed in property collection.
     * @param offset    the offset at which parsing starts.
     * @return {@code true} if parsing was successful  
     */
    public boolean loadInstance(GetProperty gp, int offset) {
        // When gp holds no value, the default "< />" is parsed instead.
        return loadInstance(SimpleProperties.loadString(gp, null, "< />"), offset);
    }
    
    /**
     * load this property from the XML tag stored in the passed in property collection.
     */
    public boolean loadInstance(GetProperty gp) {
        return loadInstance(gp, -1);
    }
    
    public boolean loadInstance(String xml) {
        return loadInstance(xml, -1);
    }
    /**
     * Parsing fills this object's attributes first; the subclass hook then decides whether the
     * load counts as a success.
     */
    public final boolean loadInstance(String xml, int offset) {
        if (!NativeTypeConversion.xmltag2map(xml, this, offset)) return false;
        return loadInstanceFromMap();
    }
    /**
     * hook for post-processing once the XML tag has been parsed into this object;
     * returning {@code false} makes the load fail.
     */
    protected boolean loadInstanceFromMap() {
        return true;
    }
    
    public final void saveInstance(GetPutProperty pp) {
        SimpleProperties.saveString(pp, null, getXMLTag());
    }
        
    public final void setEndOffset(int offset) {
        endOffset = offset;
    }
    public final int getEndOffset() {
        return endOffset;
    }
    
    /**
     * Built fresh from the current attributes on every call, so toString and saveInstance always
     * reflect the latest values.
     */
    public final String getXMLTag() {
        return NativeTypeConversion.map2xmltag(this, false);
    }
    
    @Override
    protected final boolean isStaticallySpecifiedDelegate() {
        return true;
    }
}
