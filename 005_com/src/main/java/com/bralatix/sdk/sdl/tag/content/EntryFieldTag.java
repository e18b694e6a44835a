package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Use this class for getting an entry field renderer from the current
 * entry or the renderer set of the current journal request during tag evaluation.
 * </p>
 */
public class EntryFieldTag extends BooleanScopeTag
{
    protected static final String ATTR_FIELD_NAME = "name";

    /**
     * <p>
     * Get an entry field renderer for the current entry, or the current
     * journal request's renderer set, with the given name (fieldName).
     * </p>
     *
     * @param fieldName Name of the entry field
     * @param scope     Scope to search for the entry
     *
     * @return Field renderer for the entry field with the given name, or null if the name is blank.
     *
     * @see com.bralatix.sdk.Entry#getFieldRenderer(java.lang.String)
     */
    public static final EntryFieldRenderer getEntryFieldRendererForCurrentEntryOrTokenRendererSet(String fieldName,
                                                                                                  Scope scope)
    {
        // A blank name short-circuits, so neither the entry nor the journal request is consulted.
        if (StringUtils.isBlank(fieldName))
        {
            return null;
        }

        final Entry currentEntry = scope.getCurrentEntry();

        // The request's renderer set is used only when no entry is current. This assumes a journal
        // request is current in that case.
        return currentEntry != null
                ? currentEntry.getFieldRenderer(fieldName)
                : scope.getCurrentJournalRequest().getRendererSet().getFieldRenderer(fieldName);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        final EntryFieldRenderer entryFieldRenderer = getEntryFieldRenderer(scope);

        if (entryFieldRenderer == null)
        {
            return false;
        }

        // The renderer adjusts the scope first, then the field. The field form that takes the
        // entry is used whenever an entry is current.
        entryFieldRenderer.modifyScope(scope);

        final EntryField entryField = entryFieldRenderer.getEntryField();
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            // entryField is assumed non-null for any renderer returned by the lookup.
            entryField.modifyScope(scope);
        }
        else
        {
            entryField.modifyScope(scope, entry);
        }

        return true;
    }

    /**
     * Subclasses may override this to choose the renderer in another way. Returning null makes the
     * tag false.
     */
    protected EntryFieldRenderer getEntryFieldRenderer(Scope scope)
    {
        return getEntryFieldRendererForCurrentEntryOrTokenRendererSet(getAttributeValue(ATTR_FIELD_NAME, scope), scope);
    }
}
