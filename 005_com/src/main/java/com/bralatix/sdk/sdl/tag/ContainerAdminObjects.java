/*
 * Base loop tag for the admin objects of the current container processor. eval fetches the
 * subclass's list and narrows it by the "include" or "exclude" attribute. It then walks the list,
 * honouring the skip and max attributes, and evaluates the body for each object whose subclass
 * modifyScope returns true. An AuthenticationException while preparing the scope is logged, and
 * the loop moves on to the next object.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ContainerAdminObjects<T extends AdminObject> extends LoopTag {
    protected ContainerAdminObjects(Configuration config) {
        super(config);
    }


    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";
    
    public static final String ATTR_DEFAULT_CONFIGURATION_VARIABLE = "defaultconfigvar";
    public static final String ATTR_DEFAULT_CONFIGURATION_NAMESPACE = "defaultconfignamespace";
    
    public void eval(Scope scope, PrintWriter out) throws IOException {
        ContainerProcessor processor = SettingContainer.getCurrentContainerProcessor(scope);
        // Without a current container processor nothing is written, not even the output for an
        // empty loop.
        if (processor == null) return;
                
        List<? extends T> adminObjects = getFilteredAdminObjects(scope,processor);
        int loopcounter = 0;
        Scope s = scope.create(this);        
        int max = getMaxAttribute(scope);        
        int length = CollectionsUtil.size(adminObjects);
        // Skip counts list positions; for example, with 5 objects and skip 2, i runs from 2 to 4.
        for (int i = getSkipAttribute(scope); i < length; i++) {
            // The second argument tells the loop helper whether another object follows. The
            // counter advances even for objects whose body is later skipped.
            if (!shouldContinueLoop(loopcounter++,(i + 1 < length),s,max)) break;
            T adminObject = adminObjects.get(i);            
            try {
                // A false result leaves the body unevaluated for this object, but the object still
                // counts towards max and the loop counter.
                if (modifyScope(s,processor,adminObject)) evalChildren(s, out);
            }
            catch (AuthenticationException e) {
                // Logged rather than rethrown so that one failing object does not stop the rest of
                // the loop.
                Debug.logWarning(Debug.sdltag,e,"Modifying scope for admin object "+adminObject);
            }
        }
        evalNones(loopcounter,s,out);
    }
    
    /**
     * Intercept the list of all available Admin Objects to return a filtered list.
     * <p>
     * This method filters by the names given in the 'include' or, failing that, the 'exclude' attribute value
     */
    private final List<? extends T> getFilteredAdminObjects(Scope scope, ContainerProcessor processor) {
        List<? extends T> adminObjects = getAdminObjects(scope,processor);
        
        String includestr = getAttributeValue(ATTR_INCLUDE,scope,null); 
        // "*" means no include filtering, so the exclude attribute is consulted next; any other
        // include value wins over exclude.
        if (includestr != null && !"*".equals(includestr)) {
            List<String> includeNames = new ArrayList<String>();
            NativeTypeConversion.stringToList(includestr,includeNames);
            return getElementsIncludingNamed(adminObjects,includeNames);
        }
        
        String excludestr = getAttributeValue(ATTR_EXCLUDE,scope,null);
        if (excludestr != null) {
            List<String> excludeNames = new ArrayList<String>();
            NativeTypeConversion.stringToList(excludestr,excludeNames);
            return getElementsExcludingNamed(adminObjects,excludeNames);
        }
                
        return adminObjects;
    }
    
    protected abstract List<? extends T> getAdminObjects(Scope scope, ContainerProcessor processor);
    protected abstract boolean modifyScope(Scope scope, ContainerProcessor processor, T adminObject) throws AuthenticationException;
    
    /**
     * The result follows the order of the requested names, not of the available list. Unknown
     * names are dropped, and a repeated name adds the same object twice. For example, names [b, x,
     * a] over [a, b, c] give [b, a].
     */
    private final List<T> getElementsIncludingNamed(Collection<? extends T> available, Collection<String> names) {
        List<T> include = new ArrayList<T>();
        
        for (String name: names) {
            T found = null;
            for (T e: available) {
                if (name.equals(e.getName())) {
                    found = e;
                    break;
                }
            }
            if (found != null) include.add(found);
        }

        return include;
    }

    /**
     * Keeps the available order; for example, excluding [b] from [a, b, c] gives [a, c].
     */
    private final List<T> getElementsExcludingNamed(Collection<? extends T> available, Collection<String> names) {
        List<T> include = new ArrayList<T>();
        
        for (T e: available) {        
            if (!names.contains(e.getName())) {
                include.add(e);
            }
        }

        return include;
    }
    
}
