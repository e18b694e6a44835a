package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryField.Value;
import com.bralatix.sdk.token.EntryField.ValueSet;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Iterates over each {@link Value} in the {@link ValueSet} of a field of the entry in scope.
 * <p>
 * The field is the {@link EntryField} in scope, or the field named by the {@code name}
 * attribute, or the field of the {@link EntryFieldRenderer} in scope. This tag is one of the iterator tags and an iteration is therefore performed.
 * The {@link ValueSet} is added to scope before the loop, and the current {@link Value} object
 * is added to scope on each iteration.
 */
public class EntryFieldValues extends IteratorLoopTag<Value<?>, EntryFieldValues.EntryFieldValuesIteratorProvider> {

    /**
     * A {@link Iterable} wrapper for an EntryField's values.
     * <p>
     * This object is created by {@link EntryFieldValues} tag.
     */
    public static final class EntryFieldValuesIteratorProvider implements Iterable<Value<?>> {
        /**
         * Kept so onBeforeLoop can put the whole set in scope next to the per-item values.
         */
        private final ValueSet<?> values;
        private final Iterable<? extends Value<?>> iterable;

        // private constructor to ensure creation in the EntryFieldValues tag
        private EntryFieldValuesIteratorProvider(final ValueSet<?> values) {
            this.values = values;
            // The iterable is fetched once; every call to iterator() starts a new pass over the
            // same source.
            this.iterable = values.get();
        }

        @Override
        public final Iterator<Value<?>> iterator() {
            return new EntryFieldValuesIterator(iterable.iterator());
        }

        public final ValueSet<?> getValues() {
            return values;
        }
    }

    /**
     * A wrapper iterator for the values of one Entry Field.
     * <p>
     * This object is returned by {@link EntryFieldValuesIteratorProvider#iterator() }.
     * <p>
     * Methods in this iterator are thin wrappers around the methods of the underlying iterator.
     */
    public static final class EntryFieldValuesIterator implements Iterator<Value<?>> {
        private final Iterator<? extends Value<?>> iter;

        // private constructor to enforce creation via the EntryFieldValuesIteratorProvider
        private EntryFieldValuesIterator(final Iterator<? extends Value<?>> iter) {
            this.iter = iter;
        }

        @Override
        public final boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public final Value<?> next() {
            return iter.next();
        }

        @Override
        public final void remove() {
            // Passes removal through, so it works only if the underlying iterator supports it.
            iter.remove();
        }
    }

    @Override
    public final EntryFieldValuesIteratorProvider getValues(final Scope scope) {
        final ValueSet<?> values = getEntryFieldValues(scope);
        if (values == null) {
            // A null provider tells the loop base class to skip the body; a warning was already
            // logged.
            return null;
        } else {
            return new EntryFieldValuesIteratorProvider(values);
        }
    }

    @Override
    protected final void modifyScope(
            final Scope scope,
            final EntryFieldValuesIteratorProvider values,
            final Value<?> value,
            final int loopIndex) {
        // The previous Value in scope is replaced each iteration, so nested EntryFieldValue tags
        // see only the current item.
        scope.setCurrent(Value.class, value);
        value.modifyScope(scope);
    }

    @Override
    protected final void onBeforeLoop(
            final Scope scope,
            final EntryFieldValuesIteratorProvider provider) {
        final ValueSet<?> values = provider.getValues();
        // Done once before the first item, so ValueSet-based tags inside the loop see the full set
        // on every pass.
        scope.setCurrent(ValueSet.class, values);
        values.modifyScope(scope);
    }

    private final ValueSet<?> getEntryFieldValues(final Scope scope) {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        
        // The entry is checked first: a missing entry is reported even when a field or name is
        // available.
        EntryField entryField = scope.getCurrent(EntryField.class);
        if (entryField == null) {
            entryField = getEntryFieldFromAttributes(scope);
        }
        // Without a name, the field of the renderer an entry fields loop made current is taken.
        final EntryFieldRenderer renderer = scope.getCurrent(EntryFieldRenderer.class);
        if (entryField == null && renderer != null) {
            entryField = renderer.getEntryField();
        }
        if (entryField == null) {
            logMissingObjectWarning(
                    scope,
                    new NullPointerException(
                            "No EntryField ValueSet or EntryField in scope, and no field name (name=) attribute specified and no EntryFieldRenderer was in scope."));
            return null;
        }

        return getEntryFieldValues(scope, entry, entryField);
    }

    /**
     * Extension point; subclasses may supply a different value set for the same entry and field.
     */
    protected ValueSet<?> getEntryFieldValues(
            final Scope scope,
            final Entry entry,
            final EntryField entryField) {
        return entry.getValues(entryField);
    }

    private final EntryField getEntryFieldFromAttributes(final Scope scope) {
        final String fieldName = getAttributeValue("name", scope);
        if (StringUtils.isBlank(fieldName)) {
            return null;
        }

        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
    }

}
