/*
 * Flattens a journal entry iterator into a stream of report rows, expanding each entry into zero
 * or more RowData items. The static factories build an instance and call init, which eagerly loads
 * the first non-empty per-entry row iterator into the next field. hasNext only checks that field,
 * and next_ reads from it, then moves on to the following non-empty entry once it is drained. A
 * content-like entry yields one article or comment row followed by its tag-change rows,
 * reclassification entries yield only tag-change rows, and every other type yields none.
 */
package com.bralatix.tagchangereport;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.ReclassificationInfo;
import core.traction.sdk.AbstractEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class EntryIterator2RowDataIterator implements Iterator<RowData>
{
    /**
     * Convenience form that asks the request's own context journal for the matching entries and
     * passes them on.
     */
    public static final EntryIterator2RowDataIterator createInitializedInstance(CJournalRequest jrequest)
    {
        return EntryIterator2RowDataIterator.createInitializedInstance(jrequest.getContext(),
                                                                       jrequest,
                                                                       jrequest.getContext().getJournal().getEntries(jrequest));  
    }
    
    public static final EntryIterator2RowDataIterator createInitializedInstance(Context context,
                                                                                CJournalRequest jrequest,
                                                                                EntryIterator entries)
    {
        // The constructor is private so callers go through these factories, which make sure init
        // has run before hasNext is first called; without it next would stay null and the iterator
        // would look empty.
        EntryIterator2RowDataIterator iter = new EntryIterator2RowDataIterator(context,
                                                                               jrequest,
                                                                               entries);
        iter.init();
        
        return iter;
    }
    
    private final Context            context;
    private final CJournalRequest    jrequest;
    private final EntryIterator      entries;
    /**
     * Row iterator for the current entry; it is either null, meaning the source entries are
     * exhausted, or holds at least one unread row.
     */
    private       Iterator<RowData>  next;

    private EntryIterator2RowDataIterator(Context context, CJournalRequest jrequest, EntryIterator entries)
    {
        this.context   = context;
        this.jrequest  = jrequest;
        this.entries   = entries;
    }
    
    private final void init()
    {
        loadNextRowIterator();
    }

    @Override
    public final boolean hasNext()
    {
        // Relies on the rule kept for next, so no look-ahead into entries is needed here.
        if(next == null)
            return false;
        else
            return true;
    }

    @Override
    public final RowData next()
    {
        if(hasNext())
            return next_();
        else
            throw new NoSuchElementException();
    }

    @Override
    public final void remove()
    {
        // Rows are derived on the fly from entries, so removal is not supported.
        throw new UnsupportedOperationException();
    }
    
    private final RowData next_()
    {
        RowData ret = next.next();
        // Advancing as soon as the current entry's rows run out keeps next null-or-non-empty, so
        // hasNext stays accurate after the last row of each entry.
        if(!next.hasNext())
            loadNextRowIterator();
        
        return ret;
    }
    
    //skips entries that produce no rows
    private final void loadNextRowIterator()
    {
        // Reset first so that an exhausted entries iterator leaves next null. Example: for entries
        // A then B, where A's only reclassification targets a template entry and B is an article,
        // A yields an empty iterator, maps to null, and the loop goes on to B.
        next = null;
        while(entries.hasNext() && next == null)
            next = createNextRowIterator(entries.next());
    }
    
    private final Iterator<RowData> createNextRowIterator(Entry entry)
    {
        Iterator<RowData> ret = createNextRowIterator_(entry);
        // Returning null for an empty iterator is what lets loadNextRowIterator tell an entry with
        // no rows apart from one that has some.
        if(ret.hasNext())
            return ret;
        else
            return null;
    }
    
    private final Iterator<RowData> createNextRowIterator_(Entry entry)
    {
        // The five content-like types share one branch, split by isComment into a comment row or
        // an article row.
        switch (entry.getEntryType())
        {
            case Entry.Type.OTHER:
            case Entry.Type.CONTENT:
            case Entry.Type.ARTICLE_CONTENT:
            case Entry.Type.EMAIL_CONTENT:
            case Entry.Type.EMAIL_RECEIVED:
                if(entry.isComment())
                    return getRowDataIteratorForComment(entry);
                else
                    return getRowDataIteratorForArticle(entry);
                
            case Entry.Type.SINGLE_RECLASSIFICATION:     //SingleReclassification
                return getRowDatasForSingleReclassification(entry);

            case Entry.Type.MULTI_RECLASSIFICATION:     //MultiReclassification
                return getRowDatasForMultiReclassification(entry);
            
            default:
                // Unlisted types still consume an entry; they contribute no rows, and the caller
                // skips them.
                return Collections.emptyIterator();
        }
    }

    private final Iterator<RowData> getRowDataIteratorForArticle(Entry entry)
    {
        Collection<RowData> ret = new ArrayList<RowData>();
        // The article row comes first, followed by any tag-change rows from the same entry's
        // reclassification info.
        ret.add(SimplestRowData.forArticle(entry));
        addRowDatasForEntryLevelReclassificationReferences(ret, entry);
        
        return ret.iterator();
    }

    private final Iterator<RowData> getRowDataIteratorForComment(Entry entry)
    {
        Collection<RowData> ret = new ArrayList<RowData>();
        ret.add(SimplestRowData.forComment(entry));
        addRowDatasForEntryLevelReclassificationReferences(ret, entry);
        
        return ret.iterator();
    }
        
    private final Iterator<RowData> getRowDatasForSingleReclassification(Entry entry)
    {
        // Reclassification entries add no row of their own, so if all their reclassification info
        // is filtered out the entry produces nothing.
        Collection<RowData> ret = new ArrayList<RowData>();
        addRowDatasForEntryLevelReclassificationReferences(ret, entry);
        
        return ret.iterator();
    }
    
    private final Iterator<RowData> getRowDatasForMultiReclassification(Entry entry)
    {
        Collection<RowData> ret = new ArrayList<RowData>();
        // Built the same way as a single reclassification; only the case label differs.
        addRowDatasForEntryLevelReclassificationReferences(ret, entry);
        
        return ret.iterator();
    }
    
    
    private final void addRowDatasForEntryLevelReclassificationReferences(Collection<RowData> datas, Entry entry)
    {
        for(ReclassificationInfo recat : getReclassificationInfo(entry))
            handleReclassification(datas, entry, recat);
    }

    private final List<? extends ReclassificationInfo> getReclassificationInfo(Entry entry)
    {
        // The cast requires the entry to be an AbstractEntry, otherwise a ClassCastException is
        // thrown; the list is read from its entry info.
        return ((AbstractEntry)entry).getEntryInfo().getReclassificationInfo();
    }
    
    //only entry-level reclassifications of non-template entries produce rows
    private final void handleReclassification(Collection<RowData> datas,
                                              Entry              source,
                                              ReclassificationInfo recat)
    {
        // Only a target item id of zero or below continues; any positive id ends handling here
        // with no row.
        if(recat.getTargetItemId() > 0)
            return;
        
        Entry targetEntry = getTargetEntry(recat);
        // A target that can't be loaded arrives as null from getTargetEntry and is dropped here,
        // the warning having already been logged.
        if(targetEntry == null || targetEntry.isTemplate())
            return;
        
        // Example: an add for a non-system label on a loaded, non-template entry gives a
        // LABEL_NAME_ADD row with the source entry as subject and the target as object; the same
        // record with isAdd false gives LABEL_NAME_REMOVE.
        LabelName labelName = Engine.atoms.getLabelName(recat.getLabelId());
        if(!includeLabelName(labelName))
            return;
        
        if(recat.isAdd())
            datas.add(SimplestRowData.forLabelNameAdded(source, targetEntry, labelName));
        else
            datas.add(SimplestRowData.forLabelNameRemoved(source, targetEntry, labelName));
    }
    
    private final Entry getTargetEntry(ReclassificationInfo recat)
    {
        // The target is resolved from its full id and then loaded with the report's request; only
        // the two listed exceptions are caught, so others reach the caller.
        TractionId objectId = Engine.atoms.getEntryId(recat.getTargetFqid());
        
        try
        {
            return context.getJournal().getEntry(objectId, jrequest);
        }
        catch (AuthenticationException | JournalException e)
        {
            Debug.logWarning(Debug.sdk, e, "Unable to load the entry " + objectId + " for tag change report");
            return null;
        }
    }
    
    private final boolean includeLabelName(LabelName labelName)
    {
        // System labels and labels whose short name is reclassification are never reported.
        if(labelName.isSystem())
            return false;
        
        if("reclassification".equals(labelName.getShortName()))
            return false;
        
        return true;
    }
}
