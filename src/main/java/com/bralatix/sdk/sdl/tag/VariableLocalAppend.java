/*
 * Appends a string to a scope variable, or to an element inside it reached through index
 * attributes. The text comes from the value attribute or, when that yields null, from rendering
 * the child tags into a buffer. A null current value is replaced by the text, or by a one-element
 * list when initlist is true; a Collection gets the text added in place; any other value is
 * replaced by its toString() followed by the text. The unindexed path reads and writes through get
 * and set, which subclasses override to change the store.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.AssignmentTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VariableLocalAppend extends Tag implements AssignmentTag {
    public VariableLocalAppend(Configuration config) {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_INITLIST = "initlist";

    /**
     * Evaluates this tag.
     *
     * @param scope         the scope within which to evaluate this tag
     * @throws IOException  if an error in inserting output into the output stream occurs
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String name = VariableLocalSet.getNameFromAttribute(scope, this, true);

        if (name != null) {
            String appendvalue = VariableLocalSet.getValueStringFromAttribute(name, scope, this, true);

            // Child tags are rendered only when the value attribute gave no string; the flush
            // pushes any pending output into the StringWriter before it is read.
            if (appendvalue == null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);

                evalChildren(scope, pw);
                pw.flush();

                appendvalue = sw.toString();
            }

            Attribute[] indices = getAttributesByName(ATTR_INDEX).toArray(new Attribute[0]);
            int sz = indices != null ? indices.length : 0;

            // With no index attributes the named variable itself is the append target.
            if (sz == 0) {
                Object curvalue = get(scope, name);

                if (curvalue == null) {
                    if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INITLIST, scope, null), false)) {
                        List<Object> curlist = new ArrayList<Object>();
                        curlist.add(appendvalue);

                        curvalue = curlist;
                    } else {
                        curvalue = appendvalue;
                    }

                    set(scope, name, curvalue);
                } else if (curvalue instanceof Collection) {
                    // The collection is changed in place, so no set call follows; the variable
                    // keeps referring to the same object.
                    Collection<? super String> curcoll = (Collection) curvalue;
                    curcoll.add(appendvalue);
                } else {
                    // Example: a current value of 3 and appended text x store the string 3x.
                    String curstring = curvalue.toString();

                    set(scope, name, curstring + appendvalue);
                }
            } else {
                // getIndexableVariable is given the full index list, and the last index then
                // selects the element within the returned container that is read and replaced.
                Object indexablevar = VariableLocalSet.getIndexableVariable(scope, name, indices, this);

                // If no container is reached, nothing is appended or stored.
                if (indexablevar != null) {
                    Object curvalue = VariableLocalGet.applyIndex(indexablevar, scope, indices[sz - 1]);
                    
                    if (curvalue == null) {
                        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INITLIST, scope, null), false)) {
                            List<String> curlist = new ArrayList<String>();
                            
                            curlist.add(appendvalue);
                            curvalue = curlist;
                        } else {
                            curvalue = appendvalue;
                        }

                        VariableLocalSet.applyIndex(indexablevar, curvalue, scope, indices[sz - 1]);
                        
                    } else if (curvalue instanceof Collection) {
                        Collection<? super String> curlist = (Collection) curvalue;
                        curlist.add(appendvalue);
                        
                    } else {
                        String curstring = curvalue.toString();

                        VariableLocalSet.applyIndex(indexablevar, curstring + appendvalue, scope, indices[sz - 1]);
                    }                 
                }
            }
        }
    }

    /**
     * Reads from the local scope; global subclasses such as VariableGlobalAppend override this.
     */
    public Object get(Scope scope, String name) {
        return scope.getVariable(name);
    }

    @Override
    public void set(Scope scope, String name, Object v) {
        scope.setVariable(name, v);
    }
}
