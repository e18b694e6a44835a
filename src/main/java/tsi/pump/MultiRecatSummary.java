/*
 * Reads a multi-reclassify journal entry's recorded changes back out of the encodings
 * MultiRecatRec writes, as ordered target ids and sorted label sets. Each accessor separately
 * finds the encoding it needs through the inherited findInflator, takes a fresh tokenizer, and
 * walks past the earlier blocks to reach its own. The reads therefore have to follow the add,
 * remove, change layout exactly. A missing encoding yields an empty set or false rather than an
 * error.
 */
package tsi.pump;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.SortedSet;
import java.util.TreeSet;

import tsi.entry;
import tsi.render.ItemToken;
import tsi.render.tokenConfigured;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public final class MultiRecatSummary
extends RecatSummary
{
    /**
     *  advances 'tokenizer' to skip over the added and removed tokens
     */
    private static final void skipAddedRemoved( RecatInflatorTokenizer tokenizer )
    {
        tokenizer.skipTokens();
        // The remove block is consumed as a count followed by a label and a flag per item, leaving
        // the tokenizer at the change count.
        int sz = tokenizer.nextInt();
        for ( int i=0; i<sz; ++i ) {
            tokenizer.next();   // label name         
            tokenizer.nextInt(); // was from selection
        }
    }
    
    public MultiRecatSummary( Context_ ctx, JournalRequest_ jreq, entry msg ) {
        super(ctx,jreq,msg);
    }

    /**
     * Uses the same hand parse as MultiRecatRec.loadEntryDetails from index 3, but ids come from
     * parseTractionId and null or invalid ones are dropped; LinkedHashSet keeps encoding order and
     * drops repeated ids.
     */
    public final SequencedSet<? extends TractionId> getTargetIds()
    {
        final String inflator = findInflator(Inflator.Type.MULTI_RECAT,MultiRecatRec.ENTRY);
        
        if ( inflator == null )
            return SequencedSetUtil.emptySequencedSet();
        
        int s = 3;
        int e = inflator.indexOf(Inflator.FIELD_DELIMITER,s);
        int sz=0;
        int i=0;
        
        if ( e != -1 )
            sz = Integer.valueOf( inflator.substring(s,e) );
        
        LinkedHashSet<TractionId> ret = new LinkedHashSet<>();
        
        if ( sz != 0 ) {
            for ( ; i<sz; ++i ) {
                s = e+1;
                e = inflator.indexOf(Inflator.FIELD_DELIMITER,s);
                if ( e == -1 ) {
                    e = inflator.length();
                    i = sz-1;
                }
                final String cur = inflator.substring(s,e);
                TractionId id = parseTractionId(cur);
                if ( id != null && id.isValid() )
                    ret.add( id );
            }
        }

        return ret;
    }
    
    
    public final SortedSet<? extends LabelName> getAdded()
    {
        final String inflator = findInflator(Inflator.Type.MULTI_RECAT,MultiRecatRec.ADDSUBCHANGE);
        
        if ( inflator == null ) {
            return Collections.emptySortedSet();
        }

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);

        // TreeSet keeps the labels sorted and merges duplicates by their ordering; only the first
        // count and its labels are read.
        SortedSet<LabelName> labels = new TreeSet<>();
        parseLabels( tokenizer.nextInt(), tokenizer, labels );

        return labels;
    }

    public final SortedSet<? extends LabelName> getRemoved()
    {
        final String inflator = findInflator(Inflator.Type.MULTI_RECAT,MultiRecatRec.ADDSUBCHANGE);
        
        if ( inflator == null ) {
            return Collections.emptySortedSet();
        }

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);

        SortedSet<LabelName> labels = new TreeSet<>();

        // we want to skip past the added
        tokenizer.skipTokens();

        int sz = tokenizer.nextInt();
        // Each removal contributes its label; its flag is read only to keep the tokenizer aligned
        // with the next item.
        for ( int i=0; i<sz; ++i ) {
            parseLabel( tokenizer, labels );
            // skip the from-all-items flag
            tokenizer.nextInt(); 
        }
        
        return labels;
    }

    public final boolean hasChanged()
    {
        final String inflator = findInflator(Inflator.Type.MULTI_RECAT,MultiRecatRec.ADDSUBCHANGE);
        if ( inflator == null )
            return false;

        // we just want this list to exist
        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);

        skipAddedRemoved( tokenizer );
        
        int sz = tokenizer.nextInt();

        // True only for a positive change count; a change block whose count is zero gives false.
        if ( sz > 0 )
            return true;
        else
            return false;
    }
    
    public final SortedSet<? extends LabelName> getChangedFrom()
    {
        final String inflator = findInflator(Inflator.Type.MULTI_RECAT,MultiRecatRec.ADDSUBCHANGE);
        if ( inflator == null )
            return Collections.emptySortedSet();

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);
        
        TreeSet<LabelName> labels = new TreeSet<>();

        // skip though Add and Rem
        skipAddedRemoved( tokenizer );

        int sz = tokenizer.nextInt();
        // Each change is a from, to, flag triple; getChangedFrom keeps the first label and
        // getChangedTo the second, discarding the rest of each triple.
        for ( int i=0; i<sz; ++i ) {
            parseLabel( tokenizer, labels );
            tokenizer.next(); // labels[i] changed to
            tokenizer.nextInt(); // action
        }

        return labels;
    }

    public final SortedSet<? extends LabelName> getChangedTo()
    {
        final String inflator = findInflator(Inflator.Type.MULTI_RECAT,MultiRecatRec.ADDSUBCHANGE);
        if ( inflator == null )
            return Collections.emptySortedSet();

        RecatInflatorTokenizer tokenizer = getTokenizer(inflator);

        TreeSet<LabelName> labels = new TreeSet<>();
        
        skipAddedRemoved( tokenizer );
        
        int sz = tokenizer.nextInt();
        for ( int i=0; i<sz; ++i ) {
            tokenizer.next(); // labels[i] before
            parseLabel( tokenizer, labels );
            tokenizer.nextInt(); // action
        }

        return labels;
    }
    
    public final ItemToken getTokenToReplaceInflatorInTitle()
    {
        // Title and body use separately named configured tokens, each with an empty parameter map.
        return new tokenConfigured( "mreclasstitle", "mreclasstitle", new HashMap<>() );
    }
    
    public final ItemToken getTokenToReplaceInflatorInBody()
    {
        return new tokenConfigured( "mreclassbody", "mreclassbody", new HashMap<>() );
    }
}
