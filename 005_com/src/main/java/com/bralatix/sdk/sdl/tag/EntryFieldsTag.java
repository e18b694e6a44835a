package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

/**
 * Tag that iterates over the {@link EntryFieldRenderer} objects of the entry in scope, for the
 * field names given in the {@code names} attribute. These can be used to output field name and
 * field/label values.
 * <p>
 * Field names for which the entry has no renderer are skipped.
 *
 * <b>Requires:</b> One object of type {@link Entry} in scope
 */
public class EntryFieldsTag extends IteratorLoopTag<EntryFieldRenderer, EntryFieldsTag.EntryFieldRenderers> {
    /**
     * The names attribute. This string is an array value format, and is processed using
     * {@link SimpleProperties}. The property key is {@code names}.
     */
    protected static final String ATTR_NAMES = "names";

    /**
     * An iterable that returns {@link EntryFieldRenderer}.
     * <p>
     * This iterable is created by the {@link EntryFieldsTag}.
     */
    public static final class EntryFieldRenderers implements Iterable<EntryFieldRenderer> {
        private final Entry entry;
        private final Collection<String> entryFieldNames;
        
        private EntryFieldRenderers(final Entry entry, final Collection<String> entryFieldNames) {
            this.entry = entry;
            this.entryFieldNames = entryFieldNames;
        }

        @Override
        public final Iterator<EntryFieldRenderer> iterator() {
            // Lazily maps names to renderers each time iterator() is called; names the entry has
            // no renderer for are dropped, so the loop may run fewer times than there are names,
            // in the order given.
            return entryFieldNames.stream()
                    .map(entry::getFieldRenderer)
                    .filter(Objects::nonNull)
                    .iterator();
        }
    }

    @Override
    protected EntryFieldRenderers getValues(final Scope scope) {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        // Names are parsed from the tag attributes as a list property under the key "names".
        return new EntryFieldRenderers(
                entry,
                SimpleProperties.loadList(getAttributesAsGetProperty(this, scope), ATTR_NAMES));
    }

    @Override
    protected void modifyScope(
            final Scope scope,
            final EntryFieldRenderers values,
            final EntryFieldRenderer renderer,
            final int loopIndex) {
        // Only the renderer is put in scope; the loop index is not used.
        scope.setCurrent(EntryFieldRenderer.class, renderer);
    }

}
