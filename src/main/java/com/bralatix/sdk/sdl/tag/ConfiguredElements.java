/*
 * Runs a tag body once per configured element supplied by a subclass. eval builds the elements
 * from the outer scope, applies the skip and max attributes, and for each element records it as
 * current in a child scope. The subclass then adjusts that scope before the body is evaluated.
 * Subclasses can use getSortedIterator to order their list according to the sort attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;

public abstract class ConfiguredElements<C extends ConfiguredElement> extends LoopTag {
    protected ConfiguredElements(Configuration config) {
        super(config);
    }


    public static final String ATTR_SORT = "sort";
    
    /**
     * Delegates to ConfiguredElementsTag, so elements set here are read by code using that tag's
     * accessors, and the reverse.
     */
    public static final void setCurrentConfiguredElement(Scope scope, ConfiguredElement element) {
        ConfiguredElementsTag.setCurrentConfiguredElement(scope,element);
    }
    
    public static final ConfiguredElement getCurrentConfiguredElement(Scope scope) {
        return ConfiguredElementsTag.getCurrentConfiguredElement(scope);
    }
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;    
        Scope s = scope.create(this);
        
        // The iterator comes from the outer scope, while per-element state goes into s, where each
        // pass replaces the previous element.
        Iterator<? extends C> iter = getConfiguredElements(scope);            
        applySkipAttribute(scope,iter);
        int max = getMaxAttribute(scope);
        
        while (iter.hasNext()) {
            C element = iter.next();
            setCurrentConfiguredElement(s,element);
            modifyScope(s,element);
            // The counter is incremented before the check, so on a break evalNones gets the number
            // of elements fetched, including the one not rendered.
            if (!shouldContinueLoop(loopcounter++,iter,s,max)) break;
            evalChildren(s, out);
        }
        evalNones(loopcounter,s,out);
    }
    
    protected abstract Iterator<? extends C> getConfiguredElements(Scope scope);
    protected abstract void modifyScope(Scope scope, C element);
    
    protected boolean getSortByDefault(Scope scope) {
        return true;
    }    
    protected final boolean shouldSort(Scope scope) {
        // getSortByDefault is the fallback value passed with the attribute, which is null when
        // absent.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SORT, scope, null),getSortByDefault(scope));
    }
    
    /**
     * A helper to return an Iterator over the list, sorted first if sorting is requested
     */
    protected final Iterator<? extends C> getSortedIterator(Scope scope,List<C> list) {
        // Sorts the caller's list in place by the natural ordering of C.
        if (shouldSort(scope)) Collections.sort(list);
        return list.iterator();        
    }
    
}
