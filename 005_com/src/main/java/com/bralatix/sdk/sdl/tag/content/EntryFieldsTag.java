/*
 * Loops over the field renderers of the current entry for the field names listed in the names
 * attribute, in the order of that list. Each iteration places one renderer in scope. When there is
 * no entry, a warning is logged and no values are returned.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public class EntryFieldsTag
        extends IteratorLoopTag<EntryFieldRenderer, EntryFieldsTag.EntryFieldRenderers>
{
    protected static final String ATTR_NAMES = "names";

    /**
     * Resolves renderers lazily: each iterator() call maps the stored names through the entry
     * again.
     */
    public static final class EntryFieldRenderers implements Iterable<EntryFieldRenderer>
    {
        private final Entry entry;
        private final Collection<String> entryFieldNames;

        private EntryFieldRenderers(Entry entry, Collection<String> entryFieldNames)
        {
            this.entry = entry;
            this.entryFieldNames = entryFieldNames;
        }

        @Override
        public final Iterator<EntryFieldRenderer> iterator()
        {
            // Names for which the entry returns no renderer are dropped, so the loop can run fewer
            // times than the number of names listed.
            return entryFieldNames.stream()
                    .map(entry::getFieldRenderer)
                    .filter(Objects::nonNull)
                    .iterator();
        }
    }

    @Override
    protected EntryFieldRenderers getValues(
            Scope scope,
            Scope loopScope)
    {
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        // The names are read from the tag's attributes as a list via SimpleProperties.loadList.
        return new EntryFieldRenderers(entry, SimpleProperties.loadList(getAttributesAsGetProperty(scope), ATTR_NAMES));
    }

    @Override
    protected void modifyScope(Scope scope,
                               EntryFieldRenderers values,
                               EntryFieldRenderer currentValue,
                               int loopIndex)
    {
        // Only the renderer is put in scope; unlike EntryFieldTag, neither the renderer nor its
        // field is asked to modify the scope.
        scope.setCurrent(EntryFieldRenderer.class, currentValue);
    }
}
