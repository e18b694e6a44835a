/*
 * Exposes the entries associated with an entry as the values of an entry field. getValues returns
 * empty values unless the entry matches the field's required type and the subclass's
 * getAssociatedEntries yields a set; otherwise it wraps the set in an EntrySetValueSet, whose
 * iterators read entries lazily and are capped at one entry when the field is single-valued. The
 * same set also fills SDL scope variables and feeds difference checks. Filter search text naming
 * exactly one entry id becomes a TractionIdValue that can show the entry's title; any other text
 * is searched as a plain string.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.CapEntryIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ForwardingEntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public abstract
class AssociatedEntryField
    extends    EntryField
{
    /**
     * Scope variable names filled by EntrySetValueSet.modifyScope: the first always, the second
     * only for single-valued fields.
     */
    public static final String VAR_ASSOCIATED_ENTRIES = "entry.field.associatedentries";

    public static final String VAR_ASSOCIATED_ENTRY = "entry.field.associatedentry";

    /**
     * Value set backed by an EntrySet; each iteration and each scope setup builds a new iterator,
     * so no iterator state is shared between passes.
     */
    private final
    class EntrySetValueSet
        extends EntryField.AbstractValueSet<Entry>
    {
        private final EntrySet entries;

        private
        EntrySetValueSet(EntrySet entries){
           this.entries = entries;
        }

        /**
         * Iterables.transform gives a lazy view, so each pass over the values starts a fresh entry
         * iterator and wraps entries as they are read.
         */
        @Override
        public final
        Iterable<Value<Entry>> get(){
            return Iterables.transform(getEntriesAsIterable(), (entry) -> new EntryValue(entry));
        }

        @Override
        public final
        String getNormalUrl(TractionUrlGenerator urlgen){
            return entries.getUrl(urlgen);
        }

        /**
         * Two separate iterators are created so that consuming one scope variable does not advance
         * the other.
         */
        @Override
        public final
        void modifyScope(Scope scope){
            EntryIterator associatedEntries = createIterator();

            scope.setVariable(VAR_ASSOCIATED_ENTRIES,
                              associatedEntries);
            
            if(!AssociatedEntryField.this.supportsMultipleValues()){
                scope.setVariable(VAR_ASSOCIATED_ENTRY,
                                  createIterator());
            }
        }

        /**
         * getAllEntries is deferred until the iterator is first used. Single-valued fields cap it
         * at one entry, using a copy of the set's journal request, so three associated entries
         * yield only one.
         */
        private final
        EntryIterator createIterator(){
            EntryIterator iter = ForwardingEntryIterator.createDeferredInstance(entries::getAllEntries);
            if(!AssociatedEntryField.this.supportsMultipleValues()){
                iter = new CapEntryIterator(iter, 1, entries.getJournalRequest().copy());
            }
            return iter;
        }

        private final
        Iterable<Entry> getEntriesAsIterable(){
            return new Iterable<Entry>(){
                public final
                String toString(){
                    return "EntrySetValueSet Entry Iterable for " + AssociatedEntryField.this;
                }

                public final
                Iterator<Entry> iterator(){
                    return createIterator();
                }
            };
        }
    }

    public
    AssociatedEntryField(){
    }

    /**
     * Read from configuration on every call; when the setting is absent the field is
     * single-valued.
     */
    @Override
    public boolean supportsMultipleValues(){
        return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values", false);
    }

    /**
     * A null EntrySet, from either the type check or getAssociatedEntries, gives empty values.
     */
    @Override
    public final
    EntryField.ValueSet<Entry> getValues(Entry entry){
        EntrySet entries = getAssociatedEntriesIfEligible(entry);
        if(entries == null){
            return emptyValues();
        }else{
            return new EntrySetValueSet(entries);
        }
    }


    /**
     * ImmutableList.of rejects null, so a null entry throws NullPointerException.
     */
    protected final
    EntryIterator createSingletonIterator(Entry singleEntry){

        return new CollectionEntryIterator(ImmutableList.of(singleEntry), 0);
    }

    private final
    EntrySet getAssociatedEntriesIfEligible(Entry entry){
        // Only entries matching the field's required type have associated entries.
        if(!matchesRequiredType(entry)){
            return null;
        }

        return getAssociatedEntries(entry);
    }

    /**
     * Compares the value sets of both entries, so an entry that fails the required type counts as
     * having no values.
     */
    @Override
    protected EntryField.ValueDifferences<Entry> getSupportedDifferences(Entry current, Entry previous)
    {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    @Override
    public final
    String getObjectTypeName(){
        return "entry";
    }

    /**
     * Text that parses to exactly one id, such as "12", becomes an id value; "12,34", or text with
     * no parsable id, falls back to a plain string search value.
     */
    @Override
    public
    EntryField.SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText){
        
        TractionId theId = getSingleTractionIdForFilterSearchTermValue(context, filterSearchTermValueText);
        
        if(theId == null){

            return createSimpleStringSearchValue(filterSearchTermValueText);

        }else{

            return new TractionIdValue(theId, /*isSafe:*/ true){
            
             // Shows the entry title next to its name when the entry can be looked up.
            @Override
            public final
            String getDisplayValue(Context context, GetProperty props){

                // The title lookup runs only when the id's type is 0 and include_title is true or
                // unset, and it uses a fresh journal request.
                if(value.getType() == 0 && props.getBooleanProperty("include_title",true)){
                    try{
                        JournalRequest jrequest = context.createCleanJournalRequest();
                        jrequest.setVolume('t');

                        Entry e = context.getJournal().getEntry(value, jrequest);

                         // Yields the id name, a colon and the entry title as HTML text.
                         return value.getName() + ": " + e.getTitleHtmlText();
                    }catch(AuthenticationException|JournalException cause){
                        // Without a title the default display value is used.
                        Debug.logWarning("Invalid or invisbile reference target " + value + "?");
                    }
                }

                // Reached when the lookup is skipped, or after a failed lookup has been logged.
                return super.getDisplayValue(context, props);
            }
            };
        }
    }

    /**
     * A null result is treated by getValues as no values.
     */
    protected abstract
    EntrySet getAssociatedEntries(Entry entry);

    /**
     * Splits the text on commas into longs and turns each into a TractionId, returning it only
     * when exactly one results; zero or several ids log a warning and give null.
     */
    private final
    TractionId getSingleTractionIdForFilterSearchTermValue(Context context, String filterSearchTermValueText){


        List<Long> fqids = new ArrayList<>();
        NativeTypeConversion.string2list(filterSearchTermValueText, fqids, false, NativeTypeConversion.STRING2LONG, ",");

        List<TractionId> filterIds = fqids.stream()
                                          .map((fqid)-> context.getSdkFactory().createTractionId(context, fqid))
                                          .collect(Collectors.toList());

        if(filterIds.isEmpty()){
            Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText + "' which could not be resolved to any entry FQID.");
            return null;
        }

        if(filterIds.size() > 1){
            Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText + "' which mapped to multiple valid IDs (" + StringUtil.join(filterIds,", ") + ")");
            return null;
        }
        // else:
        return filterIds.get(0);
    }
}
