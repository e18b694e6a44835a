/*
 * Supplies a template loop tag that walks the rows of a tag change report and publishes each row's
 * data into the template scope. getValues builds a journal request through getJournalRequest and
 * wraps it in an Iterable whose iterator() asks for a new row iterator over that same request on
 * every call. modifyScope takes one row at a time. It sets the current user, entry and label name,
 * and then a group of variables under the row namespace that templates read inside the loop body.
 */
package com.bralatix.tagchangereport.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.tag.LabelNameTag;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.tagchangereport.EntryIterator2RowDataIterator;
import com.bralatix.tagchangereport.RowActionType;
import com.bralatix.tagchangereport.RowData;

import core.traction.Engine;

import java.util.Iterator;
import java.util.Set;

/**
 * Loops over the journal's entries, exposing each one as a row of the tag
 * change report.
 */
public final class Rows extends SimpleIteratorLoopTag<RowData>
{
    /**
     * Prefix for every variable that modifyScope sets; each full name joins this prefix and a key
     * such as "id" with '.'.
     */
    private static final String VAR_NAMESPACE_ROW = SimplePropertyNameMapper.ns(
            "tagchangereport", "row", '.');

    /**
     * Index entry type names the report request is limited to; each call builds a new immutable
     * set of these four names.
     */
    private static final Set<String> defaultEntryTypes()
    {
        return ImmutableSet.of("content", "comment", "singlereclassification",
                "multireclassification");
    }

    protected final Iterable<RowData> getValues(Scope sdlScope,
            Scope tagScope)
    {
        final CJournalRequest jrequest = getJournalRequest(sdlScope);
        // An anonymous Iterable, not a bare iterator, so each pass over the values starts a new
        // row iterator from the captured request.
        return new Iterable<RowData>()
        {
            @Override
            public Iterator<RowData> iterator()
            {
                return EntryIterator2RowDataIterator
                        .createInitializedInstance(jrequest);
            }
        };
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void modifyScope(Scope sdlScope,
            Iterable<? extends RowData> valuesToUseForIteratorState,
            RowData currentValue, int loopCounter)
    {
        Entry subjectEntry = currentValue.getSubjectEntry();
        // The author's display name is read inside try because any Exception there falls back to
        // the visitor user. The user variable and the display name always come from the same user.
        User currentUser = subjectEntry.getAuthor();
        String userDisplayName;
        try
        {
            userDisplayName = currentUser.getDisplayName();
        }
        catch (Exception exc)
        {
            // fall back to the visitor user when the author can't be resolved
            currentUser = Engine.atoms.getVisitorUser();
            userDisplayName = currentUser.getDisplayName();
        }
        // Current user and entry are set on the scope itself, alongside the row variables, so tags
        // in the loop body see this row's author and entry.
        sdlScope.setCurrentUser(currentUser);
        sdlScope.setCurrentEntry(subjectEntry);
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "id", '.'), subjectEntry.getTractionId()
                .getName());
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "date", '.'), subjectEntry.getDate());
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "author", '.'), currentUser);
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "userdisplayname", '.'), userDisplayName);

        // Title and referenceid come from the object entry, while id, date and author come from
        // the subject entry.
        Entry objectEntry = currentValue.getObjectEntry();
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "title", '.'), objectEntry.getTitleText());

        RowActionType action = currentValue.getActionType();
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "actionname", '.'), action.name());
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "actiondescription", '.'),
                action.getDescription());
        
        LabelName labelName = currentValue.getLabelName();
        // haslabelname is "true"-style text from booleanToString. It lets templates know whether
        // shortlabelname holds a value, because shortlabelname is null when the row has no label
        // name.
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "haslabelname", '.'),
                NativeTypeConversion.booleanToString(labelName != null));
        LabelNameTag.setCurrentLabelName(sdlScope, labelName);
        String shortLabelName;
        if (labelName == null)
        {
            shortLabelName = null;
        }
        else
        {
            shortLabelName = labelName.getShortName();
        }
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "shortlabelname", '.'),
                shortLabelName);
        // referenceid uses the name of the object entry's original id, not the id's own name.
        sdlScope.setVariable(SimplePropertyNameMapper.ns(
                VAR_NAMESPACE_ROW, "referenceid", '.'), objectEntry
                .getTractionId().getOriginal().getName());
    }

    private final CJournalRequest getJournalRequest(Scope sdlScope)
    {
        // The request is changed only after copy(). Search and the custom filter are cleared, and
        // volume, entry types, entry format and sort order are replaced, so these settings of the
        // scope's request do not carry into the report listing.
        JournalRequest jrequest = sdlScope.getCurrentJournalRequest().copy();
        jrequest.setSearchActive(false);
        jrequest.setCustomFilter(null);
        jrequest.setVolume('t');
        jrequest.setRequestedIndexEntryTypeNames(defaultEntryTypes());
        jrequest.setEntryFormat(new StackedEntryFormat());
        jrequest.setSortOrder(1);
        return jrequest;
    }
}
