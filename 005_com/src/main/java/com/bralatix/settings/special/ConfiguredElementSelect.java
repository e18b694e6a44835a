package com.bralatix.settings.special;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A <code>Select</code> of values used to select items from a list of 
 * arbitrary {@link ConfiguredElement} objects.
 *
 */
public abstract class ConfiguredElementSelect<C extends ConfiguredElement> extends Select {
        
    public static final String EXCLUDE_CLASS_LIST_PROP_NAME = "exclude";
    public static final String INCLUDE_CLASS_LIST_PROP_NAME = "include";
    public static final String EXCLUDE_NAMES_LIST_PROP_NAME = "exclude_names";
    public static final String INCLUDE_NAMES_LIST_PROP_NAME = "include_names";
    
    
    /** Filters <code>ConfiguredElement</code> objects by class. */
    private static final class ClassFilter implements Predicate<Object> {
        
        /** A collection of <code>Class</code> names. */
        private final Set<String> classNames;

        /**
         * Creates a new <code>ClassFilter</code>.
         * 
         * @param classNames The names of the classes.
         */
        private ClassFilter(Collection<String> classNames) {
            // Copied so later changes to the configured set don't affect the filter.
            this.classNames = new LinkedHashSet<>(classNames);
        }
        
        @Override
        public final boolean test(Object o) {
            Class<?> type = o.getClass();
            // An exact class-name match skips the reflective checks below.
            if(this.classNames.contains(type.getName())) {
                return true;
            }
            
            for(String className : this.classNames) {
                try {
                    // Matches subclasses and implementations of any listed type; a name that can't
                    // be loaded is logged and skipped for each element it is tested against.
                    if(!Class.forName(className).isAssignableFrom(type)) {
                        continue;
                    }
                } catch (ClassNotFoundException e) {
                    Debug.logWarning(Debug.config, e, "Unable to create the class '" + className + "'");
                    continue;
                }
                
                return true;
            }
            return false;
        }
    }
    
    /** Filters a <code>ConfiguredElement</code> according to its name. */
    private static final class ConfiguredElementNameFilter implements Predicate<ConfiguredElement> {
        
        /** A collection of <code>ConfiguredElement</code> names. */
        private final Set<String> names;

        /**
         * Creates a new <code>ConfiguredElementNameFilter</code>.
         * 
         * @param  names The names of the <code>ConfiguredElement</code>s.
         */
        private ConfiguredElementNameFilter(Collection<String> names) {
            this.names = new LinkedHashSet<>(names);
        }
        
        @Override
        public final boolean test(ConfiguredElement e) {
            return this.names.contains(e.getName());
        }
    }
    
    /**
     * Returns the filter built from the configured include and exclude lists.
     * 
     * @return The combined filter, or null if nothing is configured.
     */
    private final Predicate<? super C> getFilter() {
        Configuration config = this.getConfiguration();
        
        // All configured filters must pass, so an exclusion always wins over a matching inclusion.
        List<Predicate<? super C>> filters = new ArrayList<>();
        
        // Include by type.
        Set<String> includeTypes = SimpleProperties.loadSet(config, INCLUDE_CLASS_LIST_PROP_NAME);
        if(!includeTypes.isEmpty()) {
            filters.add(new ClassFilter(includeTypes));
        }
        
        // Exclude by type.
        Set<String> excludeTypes = SimpleProperties.loadSet(config, EXCLUDE_CLASS_LIST_PROP_NAME);
        if(!excludeTypes.isEmpty()) {
            filters.add(new ClassFilter(excludeTypes).negate());
        }
        
        // Include by name.
        Set<String> includeNames = SimpleProperties.loadSet(config, INCLUDE_NAMES_LIST_PROP_NAME);
        if(!includeNames.isEmpty()) {
            filters.add(new ConfiguredElementNameFilter(includeNames));
        }
        
        // Exclude by name.
        Set<String> excludeNames = SimpleProperties.loadSet(config, EXCLUDE_NAMES_LIST_PROP_NAME);
        if(!excludeNames.isEmpty()) {
            filters.add(new ConfiguredElementNameFilter(excludeNames).negate());
        }
        
        // Null tells getElementIterator to return the raw iterator.
        if(filters.isEmpty()) {
            // Quicker to not be filtering at all.
            return null;
        }
        
        return PredicatesUtil.and(filters);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        SingleSelectEditor ret = this.getSelectEditor(container);
        Iterator<? extends C> iter = this.getElementIterator(container);
        Context context = container.getContext();
        while(iter.hasNext()) {
            this.addOptionForElement(ret, context, iter.next());
        }
        return ret;
    }
    
    /**
     * Returns the source of the {@link ConfiguredElement} objects.
     * 
     * @param context The context.
     * @return The source of the {@link ConfiguredElement} objects.
     */
    protected abstract List<? extends C> getElements(Context context);
    
    /**
     * Returns an iterator over all of the {@link #getElements(Context) elements}.
     * 
     * @param container The container.
     * @return An iterator over all of the {@link #getElements(Context) elements}.
     */
    private final Iterator<? extends C> getElementIterator(SettingContainer container) {
        List<? extends C> elements = getElements(container.getContext());
        
        // A null element list gives an empty select and a warning, not a failure.
        if(elements == null) {
            Debug.logWarning(this.getName() + " in " + container.getName() + " didn't provide any ConfiguredElements.");
            return Collections.emptyIterator();
        }
            
        Iterator<? extends C> iter = elements.iterator();
        
        // The filter is rebuilt from configuration on each editor request.
        Predicate<? super C> filter = this.getFilter();
        if(filter == null) {
            return iter;
        }

        return Iterators.filter(iter, filter::test);
    }
    
    /**
     * Adds the option for the given <code>ConfiguredElement</code>.
     * 
     * @param editor The editor being used.
     * @param context The current context.
     * @param element The element to get the option for.
     */
    private final void addOptionForElement(SingleSelectEditor editor, Context context, C element) {
        // The element name is the stored value; the text can be overridden through getOptionText.
        editor.addOptionWithDescription(element.getName(), getOptionText(context, element), element.getDescription());
    }
    
    /**
     * Returns the option text for the given element.
     * 
     * @param context The context.
     * @param element The configured element.
     * @return The option text for the given element.
     */
    protected String getOptionText(Context context, C element) {
        return element.getDisplayName();
    }
}
