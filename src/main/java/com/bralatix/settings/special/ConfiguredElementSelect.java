/*
 * Lists ConfiguredElements supplied by a subclass as single-select options, each valued by the
 * element's name, labeled through getOptionText and described by its description. getEditor asks
 * getElementIterator for the elements of the container's context. That method applies an optional
 * filter built from four configuration sets: include and exclude by class name, and include and
 * exclude by element name. The filter is rebuilt on each getEditor call and its parts are combined
 * with PredicatesUtil.and.
 */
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
 * Shared implementation of a "select" from a collection of {@link ConfiguredElement}s; it will
 * take care of optionally filtering the available elements, and its concrete subclasses only
 * need to specify how to obtain an underlying Collection of elements.
 */
public abstract class ConfiguredElementSelect<C extends ConfiguredElement> extends Select {

    /**
     * Accepts an object whose runtime class is named in the set, or is assignable to any named
     * class that can be loaded.
     */
    private static final class ClassFilter implements Predicate<Object> {
        private final Set<String> classNames;

        private ClassFilter(Collection<String> classNames) {
            this.classNames = new LinkedHashSet<>(classNames);
        }

        @Override
        public final boolean test(Object object) {
            Class<?> type = object.getClass();

            // An exact name match returns before any class loading; for example, an object of
            // class a.B passes for "a.B" at once.
            if (classNames.contains(type.getName())) {
                return true;
            }

            for (String className : classNames) {
                Class<?> namedClass;
                try {
                    // A name that cannot be loaded is logged and skipped on every test that
                    // reaches it, so a misspelled name matches nothing instead of breaking the
                    // editor.
                    namedClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    Debug.logWarning(Debug.config, e, "Unable to create the class '" + className + "'");
                    continue;
                }

                if (namedClass.isAssignableFrom(type)) {
                    return true;
                }
            }

            return false;
        }
    }

    private static final class ConfiguredElementNameFilter implements Predicate<ConfiguredElement> {
        private final Set<String> names;

        private ConfiguredElementNameFilter(Collection<String> names) {
            this.names = new LinkedHashSet<>(names);
        }

        @Override
        public final boolean test(ConfiguredElement element) {
            // Uses set membership, so names must match exactly, including case.
            return names.contains(element.getName());
        }
    }

    /**
     * If specified, this property contains the set of fully-qualified class names of ConfiguredElements to
     * allow in the select.
     */
    public static final String INCLUDE_CLASS_LIST_PROP_NAME = "include";

    /**
     * If specified, this property contains the set of fully-qualified class names of ConfiguredElements to
     * exclude from the select.
     */
    public static final String EXCLUDE_CLASS_LIST_PROP_NAME = "exclude";

    /**
     * If specified, this property contains the set of ConfiguredElement names to
     * allow in the select.
     */
    public static final String INCLUDE_NAMES_LIST_PROP_NAME = "include_names";

    /**
     * If specified, this property contains the set of ConfiguredElement names to
     * exclude from the select.
     */
    public static final String EXCLUDE_NAMES_LIST_PROP_NAME = "exclude_names";

    public ConfiguredElementSelect(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        final SingleSelectEditor ret = getSelectEditor(container);
        final Iterator<? extends C> iter = getElementIterator(container);
        Context context = container.getContext();

        while (iter.hasNext()) {
            final C element = iter.next();
            addOptionForElement(ret, context, element);
        }

        return ret;
    }

    protected abstract Collection<? extends C> getElements(Context context);

    protected String getOptionText(Context context, C element) {
        return element.getDisplayName();
    }

    private Predicate<? super C> getFilter() {
        Configuration config = getConfiguration();
        List<Predicate<? super C>> filters = new ArrayList<>();
        {
            Set<String> includeTypes = SimpleProperties.loadSet(config, INCLUDE_CLASS_LIST_PROP_NAME);
            // An empty set adds no condition, so an empty include list admits every class rather
            // than none.
            if (!includeTypes.isEmpty()) {
                filters.add(new ClassFilter(includeTypes));
            }
        }
        {
            Set<String> excludeTypes = SimpleProperties.loadSet(config, EXCLUDE_CLASS_LIST_PROP_NAME);
            if (!excludeTypes.isEmpty()) {
                // negate inverts the class test, so elements that match a listed class are
                // rejected.
                filters.add(new ClassFilter(excludeTypes).negate());
            }
        }
        {
            Set<String> includeNames = SimpleProperties.loadSet(config, INCLUDE_NAMES_LIST_PROP_NAME);
            if (!includeNames.isEmpty()) {
                filters.add(new ConfiguredElementNameFilter(includeNames));
            }
        }
        {
            Set<String> excludeNames = SimpleProperties.loadSet(config, EXCLUDE_NAMES_LIST_PROP_NAME);
            if (!excludeNames.isEmpty()) {
                filters.add(new ConfiguredElementNameFilter(excludeNames).negate());
            }
        }

        // null tells getElementIterator that no filtering is needed, and it then returns the
        // unfiltered iterator.
        if (filters.isEmpty()) {
            return null;
        }

        return PredicatesUtil.and(filters);
    }

    private Iterator<? extends C> getElementIterator(SettingContainer container) {
        Collection<? extends C> elements = getElements(container.getContext());
        // A subclass that returns null gets a warning naming this setting and the container, and
        // the editor is built with no options.
        if (elements == null) {
            Debug.logWarning(getName() + " in " + container.getName() + " didn't provide any ConfiguredElements.");
            return Collections.emptyIterator();
        }

        Iterator<? extends C> iter = elements.iterator();

        Predicate<? super C> filter = getFilter();
        if (filter == null) {
            return iter;
        }

        // Iterators.filter is lazy, so the predicates run as getEditor walks the iterator.
        return Iterators.filter(iter, filter::test);
    }

    private void addOptionForElement(SingleSelectEditor editor,
                                     Context context,
                                     C element) {
        // Only the label goes through the overridable getOptionText; the stored value is always
        // the element's name.
        editor.addOptionWithDescription(
                element.getName(),
                getOptionText(context, element),
                element.getDescription()
        );
    }
}
