/*
 * Builds comparators that order TractionIds by the Entry each id refers to, either by title then
 * creation date or by creation date alone. Each comparator owns an EntryLoader that reads entries
 * from the Context's journal with a clean request using the "text" renderer and volume 't'. When a
 * predicate holds for a pair (same entry, or same project), the pair is ordered by id fields alone
 * and no entries are loaded. Otherwise both entries are loaded on every such comparison, since the
 * comparator keeps no cache of its own. An entry that fails to load becomes null, and null ids
 * sort first.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Comparators for ordering TractionIds by the title or creation date of their entries.
 */
public final class TractionIdSort
{
    private static final Comparator< Entry > ENTRY_TITLE_ASCENDING_DATE_ASCENDING ;
    private static final Comparator< Entry > ENTRY_TITLE_DESCENDING_DATE_ASCENDING ;
    static
    {
        // Title ascending, then creation date ascending. nullsFirst places entries that failed to
        // load ahead of all loaded ones.
        ENTRY_TITLE_ASCENDING_DATE_ASCENDING = Comparator.nullsFirst( EntrySort.BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR.thenComparing( EntrySort.CREATION_DATE_ASCENDING_ORDER ) ) ;
        // Only the title part is reversed; ties still go older first. For example, titles "B" and
        // "A" sort B then A, and two "A" entries keep their creation order. Nulls stay first.
        ENTRY_TITLE_DESCENDING_DATE_ASCENDING = Comparator.nullsFirst( EntrySort.BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing( EntrySort.CREATION_DATE_ASCENDING_ORDER ) ) ;
    }
 
    /** Compares ids directly when the test holds for them, otherwise loads and compares their entries. */
    private final static class ShortCircuitingTractionIdComparator implements Comparator< TractionId >
    {
        private final Comparator< Entry > entryOrder ;
        private final Comparator< TractionId > idOrder ;
        private final BiPredicate< TractionId, TractionId > test ;
        private final EntryLoader loader ;
        
        private ShortCircuitingTractionIdComparator( BiPredicate< TractionId, TractionId > test, Comparator< Entry > entryOrder, Comparator< TractionId > idOrder, EntryLoader loader )
        {
            this.test = test ;
            this.loader = loader ;
            this.entryOrder = entryOrder ;
            this.idOrder = idOrder ;
        }
        
        @Override
        public final int compare( TractionId t1, TractionId t2 )
        {
            // The shortcut skips journal access entirely. For the title comparators the test is
            // isSameEntry, so two ids of one entry are ordered by type and item id instead of by
            // loading the same entry twice.
            if( test.test( t1, t2 ) ) return idOrder.compare( t1, t2 ) ;
            else
            {
                return entryOrder.compare( getEntry( t1 ), getEntry( t2 ) ) ;
            }
        }
        
        private final Entry getEntry( TractionId id ) { return loader.getEntry( id ) ; }
    }
    
    /**
     * Compares id type, then item id. Used only once ids are known to share an entry.
     */
    public static final Comparator< TractionId > SAME_ENTRY_ID_ORDER =
        TractionId.ID_TYPE_ORDER.thenComparing( TractionId.ID_ITEMID_ORDER ) ;
    
    /**
     * Orders ids in one project by TractionId.ENTRY_ASCENDING, breaking ties by type and then item
     * id.
     */
    public static final Comparator< TractionId > SAME_PROJECT_ENTRY_ASCENDING_ID_ORDER =
        TractionId.ENTRY_ASCENDING.thenComparing( TractionId.ID_TYPE_ORDER.thenComparing( TractionId.ID_ITEMID_ORDER ) ) ;
    
    public static final Comparator< TractionId > SAME_PROJECT_ENTRY_DESCENDING_ID_ORDER =
        TractionId.ENTRY_DESCENDING.thenComparing( TractionId.ID_TYPE_ORDER.thenComparing( TractionId.ID_ITEMID_ORDER ) ) ;
    
    /** Loads entries from the journal for the ids being compared. */
    private final static class EntryLoader
    {
        private final Journal journal ;
        /**
         * A single request is built at construction and reused for every load this loader makes.
         */
        private final CJournalRequest jrequest ;
        private final boolean exact ;

        // a clean journal request with the "text" renderer and volume 't'
        private static final CJournalRequest getJournalRequest( final Context context )
        {
            final JournalRequest jreq = context.createCleanJournalRequest() ;
            jreq.setRenderer( "text" ) ;
            // Every entry comparison reads through this request, so its renderer and volume apply
            // to all loaded entries.
            jreq.setVolume( 't' ) ;
            return jreq ;
        }

        private EntryLoader( final Context context, final boolean exact )
        {
            this.journal = context.getJournal() ;
            this.jrequest = getJournalRequest( context ) ;
            this.exact = exact ;
        }

        // returns null if the entry cannot be loaded
        public final Entry getEntry( TractionId id )
        {
            try
            {
                return getEntryImpl( id ) ;
            }
            catch ( Exception e )
            {
                // Any exception, including runtime ones, turns into a null entry, so sorting
                // continues instead of failing. The title comparators place such ids first; the
                // creation-date comparators hand the null straight to the EntrySort comparator.
                return null ;
            }
        }

        private final Entry getEntryImpl( TractionId id ) throws AuthenticationException, JournalException
        {
            // exact chooses journal.getExactEntry over journal.getEntry; both use the shared
            // request.
            if( exact )
                 return journal.getExactEntry( id, jrequest ) ;
            else
                 return journal.getEntry( id, jrequest ) ;
        }
    }

    /**
     * Defaults exact to false, so entries are loaded with journal.getEntry.
     */
    public static final Comparator< TractionId > createEntryTitleComparator( Context context, boolean descending ) { return createEntryTitleComparator( context, descending, false ) ; }

    /**
     * Sorts ids by the titles of their entries (then by creation date); ids of the same entry are compared by id.
     */
    public static final Comparator< TractionId > createEntryTitleComparator( Context context, boolean descending, boolean exact )
    {
        Objects.requireNonNull( context, "Context" ) ;
        // The outer nullsFirst handles null ids before the short-circuit test runs, so the test
        // and the loader never receive a null id. The journal and request are fetched once here,
        // when the loader is built.
        return Comparator.nullsFirst( createEntryTitleComparatorImpl( descending, new EntryLoader( context, exact ) ) ) ;
    }

    public static final Comparator< TractionId > createEntryCreationDateComparator( Context context, boolean descending )
    {
        return createEntryCreationDateComparator( context, descending, false ) ;
    }

    /**
     * Sorts ids by the creation dates of their entries; ids in the same project are compared by id.
     */
    public static final Comparator< TractionId > createEntryCreationDateComparator( Context context, boolean descending, boolean exact )
    {
        Objects.requireNonNull( context, "Context" ) ;
        return Comparator.nullsFirst( createEntryCreationDateComparatorImpl( descending, new EntryLoader( context, exact ) ) ) ;
    }

    private final static Comparator< TractionId > createEntryTitleComparatorImpl( boolean descending, EntryLoader loader )
    {
        // descending changes only the entry order; ids of the same entry use SAME_ENTRY_ID_ORDER
        // in both directions.
        if( descending )
            return new ShortCircuitingTractionIdComparator( TractionId::isSameEntry, ENTRY_TITLE_DESCENDING_DATE_ASCENDING, SAME_ENTRY_ID_ORDER, loader ) ;
        else
            return new ShortCircuitingTractionIdComparator( TractionId::isSameEntry, ENTRY_TITLE_ASCENDING_DATE_ASCENDING, SAME_ENTRY_ID_ORDER, loader ) ;
    }

    private final static Comparator< TractionId > createEntryCreationDateComparatorImpl( boolean descending, EntryLoader loader )
    {
        // Here both the entry order and the same-project id order flip with descending, so ids in
        // one project follow the same direction as loaded entries.
        if( descending )
            return new ShortCircuitingTractionIdComparator( TractionId::inSameProject, EntrySort.CREATION_DATE_DESCENDING_ORDER, SAME_PROJECT_ENTRY_DESCENDING_ID_ORDER, loader ) ;
        else
            return new ShortCircuitingTractionIdComparator( TractionId::inSameProject, EntrySort.CREATION_DATE_ASCENDING_ORDER, SAME_PROJECT_ENTRY_ASCENDING_ID_ORDER, loader ) ;
    }
}
