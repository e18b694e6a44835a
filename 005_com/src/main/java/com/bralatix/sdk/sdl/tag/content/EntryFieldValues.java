/*
 * Loops over the values of one entry field of the current entry. getValues finds the field from
 * the current EntryField, the name attribute or the current EntryFieldRenderer, then wraps the
 * entry's ValueSet in a provider. onBeforeLoop makes the ValueSet current once. modifyScope then
 * makes each Value current, so an EntryFieldValue tag in the body prints one value per pass. With
 * no entry or no field, a warning is logged and null is returned instead of a provider. Subclasses
 * can override the protected lookup to choose values differently.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class EntryFieldValues
        extends IteratorLoopTag<EntryField.Value<?>, EntryFieldValues.EntryFieldValuesIteratorProvider>
{
    /**
     * The provider keeps the ValueSet for onBeforeLoop and iterates the iterable taken from it.
     */
    public static final class EntryFieldValuesIteratorProvider implements Iterable<EntryField.Value<?>>
    {
        private final EntryField.ValueSet<?> values;
        private final Iterable<? extends EntryField.Value<?>> iterable;

        private EntryFieldValuesIteratorProvider(EntryField.ValueSet<?> values)
        {
            this.values = values;
            // The iterable is read once here, and each iterator() call starts a new pass over it.
            this.iterable = values.get();
        }

        @Override
        public final Iterator<EntryField.Value<?>> iterator()
        {
            return new EntryFieldValuesIterator(iterable.iterator());
        }

        public final EntryField.ValueSet<?> getValues()
        {
            return values;
        }
    }

    /**
     * The iterator narrows the wildcard element type to EntryField.Value<?> and passes every call,
     * remove included, to the wrapped iterator.
     */
    public static final class EntryFieldValuesIterator implements Iterator<EntryField.Value<?>>
    {
        private final Iterator<? extends EntryField.Value<?>> iter;

        private EntryFieldValuesIterator(Iterator<? extends EntryField.Value<?>> iter)
        {
            this.iter = iter;
        }

        @Override
        public final boolean hasNext()
        {
            return iter.hasNext();
        }

        @Override
        public final EntryField.Value<?> next()
        {
            return iter.next();
        }

        @Override
        public final void remove()
        {
            iter.remove();
        }
    }

    @Override
    public final EntryFieldValuesIteratorProvider getValues(Scope scope, Scope loopScope)
    {
        final EntryField.ValueSet<?> values = getEntryFieldValues(scope);

        if (values == null)
        {
            // Null signals that there is nothing to loop over; the cause has already been logged
            // by getEntryFieldValues.
            return null;
        }

        return new EntryFieldValuesIteratorProvider(values);
    }

    @Override
    protected final void modifyScope(
        Scope scope,
        EntryFieldValuesIteratorProvider valuesProvider,
        EntryField.Value<?> value,
        int loopIndex)
    {
        // Each pass replaces the current Value, which is what EntryFieldValue reads first.
        scope.setCurrent(EntryField.Value.class, value);
        value.modifyScope(scope);
    }

    @Override
    protected final void onBeforeLoop(Scope scope, EntryFieldValuesIteratorProvider valuesProvider)
    {
        final EntryField.ValueSet<?> values = valuesProvider.getValues();

        // The set is made current once before the first pass, not on every pass.
        scope.setCurrent(EntryField.ValueSet.class, values);
        values.modifyScope(scope);
    }

    private final EntryField.ValueSet<?> getEntryFieldValues(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        EntryField entryField = scope.getCurrent(EntryField.class);

        if (entryField == null)
        {
            entryField = getEntryFieldFromAttributes(scope);
        }

        // Without a name, the field of the renderer an entry fields loop made current is taken.
        final EntryFieldRenderer renderer = scope.getCurrent(EntryFieldRenderer.class);
        if (entryField == null && renderer != null)
        {
            entryField = renderer.getEntryField();
        }

        if (entryField == null)
        {
            // The NullPointerException is only handed to the log as the warning's cause; it is not
            // thrown.
            logMissingObjectWarning(
                scope,
                new NullPointerException(
                    "No EntryField ValueSet or EntryField in scope, and no field name (name=) attribute " +
                    "specified and no EntryFieldRenderer was in scope."
                )
            );
            return null;
        }

        return getEntryFieldValues(scope, entry, entryField);
    }

    /**
     * This is a subclass hook. By default it returns every value of the field on the entry.
     */
    protected EntryField.ValueSet<?> getEntryFieldValues(Scope scope, Entry entry, EntryField entryField)
    {
        return entry.getValues(entryField);
    }

    private final EntryField getEntryFieldFromAttributes(Scope scope)
    {
        final String fieldName = getAttributeValue("name", scope);

        // A blank name gives null, so the renderer fallback or the warning applies.
        if (StringUtils.isBlank(fieldName))
        {
            return null;
        }

        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
    }
}
