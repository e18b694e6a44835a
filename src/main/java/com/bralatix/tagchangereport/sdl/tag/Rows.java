/*
 * Supplies a template loop tag with tag change report rows and, before each pass, publishes the
 * current row into the scope. getValues builds the journal request once and returns an Iterable
 * whose every iterator() call starts a new row iterator over the journal. modifyScope then sets
 * the current user and entry to the row's subject and writes the row's fields as namespaced
 * variables.
 */
package com.bralatix.tagchangereport.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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

import java.util.Set;

/**
 * <p>Loops over the rows of the tag change report, exposing each row's
 * values as scope variables.</p>
 */
public final class Rows extends SimpleIteratorLoopTag<RowData>
{
    /**
     * Each row variable name is nested under this namespace by setRowVariable, with '.' as the
     * separator.
     */
    private static final String VAR_NAMESPACE_ROW = SimplePropertyNameMapper.ns("tagchangereport", "row", '.');
    
    private static final Set<String> defaultEntryTypes()
    {
        // The four entry type names requested from the index; Guava's ImmutableSet keeps the set
        // unmodifiable.
        return ImmutableSet.of
               (
                   "content",
                   "comment",
                   "singlereclassification",
                   "multireclassification"
               );
    }

    
    private static final void setRowVariable(Scope scope, String name, Object value)
    {
        scope.setVariable(SimplePropertyNameMapper.ns(VAR_NAMESPACE_ROW, name, '.'), value);
    }

    public Rows(Configuration config)
    {
        super(config);
    }

    protected final Iterable<RowData> getValues(Scope scope, Scope localScope)
    {
        final CJournalRequest jrequest = getJournalRequest(scope);
        // Lazy: no entries are read until the loop asks for an iterator, and a second iteration
        // queries the journal again with the same request.
        return () -> EntryIterator2RowDataIterator.createInitializedInstance(jrequest);
    }

    @Override
    protected final void modifyScope(Scope                    scope,
                                     Iterable<? extends RowData>   values,
                                     RowData                       data,
                                     int                           loopCounter)
    { 
        //do everything to mimic the current user for all the scope's interest.
        Entry source = data.getSubjectEntry();

        User    author                = source.getAuthor();
        String  authorDisplayName;
        // Any exception, including the null pointer raised when the source has no author, falls
        // back to the visitor user, so the row still gets an author and a display name.
        try
        {
            authorDisplayName = author.getDisplayName();
        }
        catch (Exception e)
        {
            //fall back to the visitor when the author can't be resolved
            author            = Engine.atoms.getVisitorUser();
            authorDisplayName = author.getDisplayName();
        }
        
        // Subject-side values come from the source entry, while title and reference id below come
        // from the object entry; for an article row both are the same entry.
        scope.setCurrentUser(author);
        scope.setCurrentEntry(source);
        setRowVariable(scope, "id",             source.getTractionId().getName());
        setRowVariable(scope, "date",           source.getDate());
        setRowVariable(scope, "author",         author);
        setRowVariable(scope, "userdisplayname",authorDisplayName);
        
        Entry target = data.getObjectEntry();
        setRowVariable(scope, "title",          target.getTitleText());
        
        RowActionType actionType = data.getActionType();
        setRowVariable(scope, "actionname",        actionType.name());
        setRowVariable(scope, "actiondescription", actionType.getDescription());
        
        LabelName labelName = data.getLabelName();
        // Stored as the string form from NativeTypeConversion rather than as a Boolean.
        setRowVariable(scope, "haslabelname",       NativeTypeConversion.booleanToString(labelName != null));
        LabelNameTag.setCurrentLabelName(scope, labelName);
        setRowVariable(scope, "shortlabelname",     labelName == null ? null : labelName.getShortName());
        
        setRowVariable(scope, "referenceid", target.getTractionId().getOriginal().getName());
    }
    
    private final CJournalRequest getJournalRequest(Scope scope)
    {
        // The loop runs on its own adjusted request: search and custom filter are cleared, and a
        // constant volume, the default entry types, a stacked entry format and a constant sort
        // order are set.
        JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
        
        jrequest.setSearchActive(false);
        jrequest.setCustomFilter(null);
        jrequest.setVolume('t');
        jrequest.setRequestedIndexEntryTypeNames(defaultEntryTypes());
        jrequest.setEntryFormat(new StackedEntryFormat());
        
        jrequest.setSortOrder(1);
        
        return jrequest;
    }
}
