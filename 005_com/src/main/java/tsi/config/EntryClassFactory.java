/*
 * Loads EntryClass instances from the ".properties" files in the classes folder under the entry
 * directory of a config directory, then looks them up by name or alias. init fills name2class
 * through ConfigurationUtils and then builds alias2name from each class's aliases. Until init has
 * run, the lookup methods return null or empty arrays.
 */
package tsi.config;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
    Factory for EntryClasses, which are looked up by name or alias.
 */
public final class EntryClassFactory
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization / loading                                                                       //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public final void init(String configdir)
    {
        String dirname = configdir+File.separator+CLASSES_DIR;
        ConfigurationUtils.createConfiguredElements(dirname
                                                   ,".properties"
                                                   ,"com.bralatix.sdk.EntryClass"
                                                   ,Debug.err
                                                   ,EntryClass.class
                                                   ,name2class
                                                   ,Collections.emptyMap());
        ArrayList<EntryClass> allClasses = new ArrayList<EntryClass>(name2class.values());
        for (EntryClass ec : allClasses)
        {
            for (String alias : ec.getAliases())
            {
                // An alias that matches a real class name is skipped, so a direct name always wins
                // over an alias. If two classes share an alias, the later put in HashMap iteration
                // order overwrites the earlier one.
                if (name2class.containsKey(alias)) continue;
                alias2name.put(alias,ec.getName());
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Access                                                                                         //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
        @param name The name of the EntryClass to find.
        @return The class with the specified name, either via the configured
        instances of the EntryClass, or a known alias. Returns null if there
        are no such EntryClasses.
     */        
    public final EntryClass getEntryClass(String name)
    {
        // Resolution takes two steps: for example, "x" is first tried as a class name, then mapped
        // through alias2name to a name such as "y", which is looked up again.
        if (name==null) return null;
        EntryClass ret = name2class.get(name);
        if (ret!=null) return ret;
        String aliasedName = alias2name.get(name);
        if (aliasedName==null) return null;
        return name2class.get(aliasedName);
    }
    
    /**
     * Array order follows HashMap iteration and is not specified.
     */
    public final EntryClass[] getEntryClasses()
    {
        Collection<EntryClass> all = name2class.values();
        return all.toArray(new EntryClass[all.size()]);
    }
    
    public final EntryClass[] getSelectableEntryClasses()
    {
        // Filters a copy, so removing unselectable classes never alters the registry.
        Collection<EntryClass> ret = new ArrayList<EntryClass>(name2class.values());
        Iterator<EntryClass> retIter = ret.iterator();
        while (retIter.hasNext())
        {
            if (!retIter.next().isSelectable()) retIter.remove();
        }
        return ret.toArray(new EntryClass[ret.size()]);
    }
    
    /**
        @return The EntryClass named "_default", or null if there is none.
     */
    public final EntryClass getDefaultEntryClass() { return getEntryClass("_default"); }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private static final String CLASSES_DIR = EntryBlockFactory.ENTRY_DIR+File.separator+"classes";
    
    /**
     * Keyed by each class's configured name; filled only by init.
     */
    private final Map<String,EntryClass> name2class = new HashMap<String,EntryClass>();
    /**
     * Maps an alias to the name of the class declaring it, never to another alias.
     */
    private final Map<String,String> alias2name = new HashMap<String,String>();
}
