/*
 * A checklist field type whose items are journal entries. The field's incoming form values, with
 * form defaults applied, are parsed into entry ids and fetched through a journal request narrowed
 * by an optional configured search and a custom filter. Each entry is then rendered as an option
 * by an SDL template. ValueFormat, chosen by the field's 'entry_value_format' setting, decides how
 * an entry is written as an option value. Incoming values, however, are read by a static parser
 * that infers the form of each string. Subclasses can change which entries appear by overriding
 * getCheckListEntries, getEligibleEntryCustomFilter or getEligibleEntrySearch.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.EntryType;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A base entry checklist field.  This provides convenient support for
 * checklists of specified Entry content.
 */
public class EntryCheckListFieldType extends CheckListFieldType {
    /**
     * Field configuration key holding an infix search that getEligibleEntrySearch turns into a
     * SearchExpression.
     */
    private static final String FIELD_PROP_NAME_ELIGIBLE_ENTRY_SEARCH = "eligible_entry_search";
    
    /**
     * The toString overrides give each shared function a readable name in its string form.
     */
    private static final Function<Entry, String> ENTRY_TO_TRACTION_ID_STRING = new Function<Entry, String>(){
        @Override
        public String toString(){
            return "Entry TractionID name provider";
        }
        
        @Override
        public final String apply(final Entry entry){
            // Strips the item part from the original id before printing it.
            return entry.getTractionId().getOriginal().removeItem().toString();
        }
    };
    
    private static final Function<Entry, String> ENTRY_TO_FQID_STRING = new Function<Entry, String>(){
        @Override
        public String toString(){
            return "Entry FQID provider";
        }
        
        @Override
        public final String apply(final Entry entry){
            // The original id's FQID, written as a decimal string.
            return String.valueOf(entry.getTractionId().getOriginal().getFqid());
        }
    };
    
    private static final Function<Entry, String> ENTRY_TO_DOCUMENT_ID_STRING = new Function<Entry, String>(){
        @Override
        public String toString(){
            return "Entry Document ID provider";
        }
        
        @Override
        public final String apply(final Entry entry){
            return entry.getDocumentId();
        }
    };
    
    private static final BiFunction<Context, String, TractionId> TRACTION_ID_STRING_TO_TRACTION_ID = new BiFunction<Context, String, TractionId>(){
        @Override
        public String toString(){
            return "TractionId parser";
        }
        
        @Override
        public final TractionId apply(final Context context, final String idSpec){
            return context.getRapidSelector().parseTractionId(idSpec);
        }
    };
    
    private static final BiFunction<Context, String, TractionId> FQID_ID_STRING_TO_TRACTION_ID = new BiFunction<Context, String, TractionId>(){
        @Override
        public String toString(){
            return "FQID spec parser";
        }
        
        @Override
        public final TractionId apply(final Context context, final String idSpec){
            // Text that is not a long becomes Long.MIN_VALUE before it is handed to the factory.
            return context.getSdkFactory().createTractionId(
                    NativeTypeConversion.stringToLong(idSpec, Long.MIN_VALUE));
        }
    };
    
    private static final BiFunction<Context, String, TractionId> DOCUMENT_ID_STRING_TO_TRACTION_ID = new BiFunction<Context, String, TractionId>(){
        @Override
        public String toString(){
            return "Document ID spec parser";
        }
        
        @Override
        public final TractionId apply(final Context context, final String idSpec){
            return EntryType.getTractionId(context, idSpec);
        }
    };
    
    /**
     * Each constant pairs a writer that turns an entry into a string with a parser that turns such
     * a string back into an id.
     */
    public static enum ValueFormat {
        /**
         * Traction ID string form ("PROOF-BUN-758", "PROOF 758")
         */
        TRACTION_ID_STRING(ENTRY_TO_TRACTION_ID_STRING, TRACTION_ID_STRING_TO_TRACTION_ID),
        
        /**
         * Unambiguous numeric string form ("124430491")
         */
        FQID(ENTRY_TO_FQID_STRING, FQID_ID_STRING_TO_TRACTION_ID),
        
        /**
         * Possibly ambiguous Entry Type-ized form ("bug:PROOF-BUN-758", "/c/PROOF/detail/BUN-758")
         */
        DOCUMENT_ID(ENTRY_TO_DOCUMENT_ID_STRING, DOCUMENT_ID_STRING_TO_TRACTION_ID),
        
        ;
        
        /** provides a string ID from an Entry in whatever form is requested */
        private final Function<Entry, String> entryToIdProvider;
        
        /** does the reverse, given the provider above */
        private final BiFunction<Context, String, TractionId> entryIdSpecToId;
        
        /**
         * A missing setting gives TRACTION_ID_STRING. 'tractionid' and 'documentid' are accepted
         * in any case; anything else is matched against constant names with TRACTION_ID_STRING as
         * the fallback. For example, "FQID" gives FQID and "xyz" gives TRACTION_ID_STRING.
         */
        private static final ValueFormat getFormat(final Field field){
            final String requestedFormat = SimpleProperties.loadTrimmedOrNull(field.getConfiguration(), "entry_value_format");
            
            if (requestedFormat == null){
                return TRACTION_ID_STRING;
            }

            if ("tractionid".equalsIgnoreCase(requestedFormat)){
                return TRACTION_ID_STRING;
            }

            if ("documentid".equalsIgnoreCase(requestedFormat)){
                return DOCUMENT_ID;
            }

            return ObjectsUtil.enumFromString(ValueFormat.class, requestedFormat, TRACTION_ID_STRING);
        }
        
        ValueFormat(final Function<Entry, String> entryToIdProvider,
                    final BiFunction<Context, String, TractionId> stringToIdParser){
            this.entryToIdProvider = entryToIdProvider;
            this.entryIdSpecToId = stringToIdParser;
        }
        
        /**
         * Binds the context so the format's two-argument parser can be used as a one-argument
         * mapping function.
         */
        public final Function<String, TractionId> getEntryIdSpecToIdFunction(final Context context){
            return (idSpec) -> entryIdSpecToId.apply(context, idSpec);
        }
    }
    
    /**
     * Helper code for generically constructing a {@link ViewData} instance
     * for a given entry.
     * 
     * @param entry the entry to map
     * @param format the value format desired
     * @param entryOptionHtmlSdlEval the evaluator rendering the option's HTML
     * 
     * @return a corresponding {@link ViewData} instance
     */
    public final static ViewData createOptionViewDataForEntry(final Entry entry,
                                                              final ValueFormat format,
                                                              final SdlEvaluator entryOptionHtmlSdlEval) {
        final ViewData entryOptionData = new ViewData();
        // The value is written in the requested format; the "checkbox" flag is "f" for separators
        // and "t" for every other entry.
        entryOptionData.putProperty("value", format.entryToIdProvider.apply(entry));
        entryOptionData.putProperty("type",  entry.getCustomEntryType());
        entryOptionData.putProperty("checkbox", entry.isSeparator() ? "f" : "t");
        
        // The current entry must be set before eval, because the same evaluator is reused for
        // every entry and would otherwise render the previous one.
        entryOptionHtmlSdlEval.getScope().setCurrentEntry(entry);
        entryOptionData.setOutput(entryOptionHtmlSdlEval.eval());
        
        return entryOptionData;
    }

    /**
     * Format-independent parser for incoming values. Blank text gives null. Text containing ':' is
     * read as a document id. Text that parses as a long is read as an FQID. Anything else goes to
     * the traction id parser. For example, "bug:PROOF-BUN-758" takes the document id path,
     * "124430491" becomes an FQID, and "PROOF 758" is parsed as a traction id.
     */
    public final static Function<String, TractionId> getEntryIdSpecToIdFunction(final Context context){
        return (idSpec) -> {
            
            if (StringUtils.isBlank(idSpec)){
                return null;
            }
            
            if (idSpec.indexOf(':') != -1){
                return EntryType.getTractionId(context, idSpec);
            }
            
            final long fqid = NativeTypeConversion.stringToLong(idSpec, Long.MIN_VALUE);
            if (fqid == Long.MIN_VALUE){
                return context.getRapidSelector().parseTractionId(idSpec);
            }
            
            return context.getSdkFactory().createTractionId(fqid);
        };
    }


    /**
     * An inner, non-static class, so getFieldData calls the outer instance's getCheckListEntries,
     * including any subclass override.
     */
    protected final class EntryDataProvider extends AbstractDataProvider {
        
        private final ValueFormat format;
        private final String entryItemHtmlTemplate;
        
        /**
         * Creates a new data interface, given an entry field.
         * 
         * @param context primary SDK context
         * @param definition form definition
         * @param field the host field
         */
        public EntryDataProvider(final Context context, final FormDefinition definition, final Field field) {
            super(context, definition, field);
            
            this.format = ValueFormat.getFormat(field);
            // Format and template are read once, when the provider is created; a missing template
            // defaults to "".
            this.entryItemHtmlTemplate = SimpleProperties.loadString(field.getConfiguration(), "entry_html_sdl", "");
        }

        @Override
        public final ArrayList<ViewContent> getFieldData(final GetProperty formValues) {

            final ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
            
            final EntryIterator entries = getCheckListEntries(context, definition, field, formValues);
            
            // Returning before the template is compiled means an invalid template only raises an
            // error when there are entries to render.
            if (!entries.hasNext()){
                return ret;
            }
            
            final SdlEvaluator entryOptionHtmlSdlEval = context.getSdlFactory().createSdlEvaluator(context, this.entryItemHtmlTemplate);
            // A template that cannot be resolved is a configuration error and throws, rather than
            // yielding an empty checklist.
            if (!entryOptionHtmlSdlEval.isValid()){
                throw new ConfigurationException("Unable to render entry check list HTML because the SDL template '" + 
                                                 entryItemHtmlTemplate + "' could not be resolved.");
            }
            
            // One evaluator serves all entries, and options are added in iterator order.
            while (entries.hasNext()){
                ret.add(EntryCheckListFieldType.createOptionViewDataForEntry(entries.next(), format, entryOptionHtmlSdlEval));
            }
            
            return ret;
            
            
        }
        
        
    }

    public EntryCheckListFieldType(Configuration config) {
        super(config);
    }


    @Override
    protected final DataProvider getCheckListDataProvider(final Context context, final FormDefinition definition, final Field field) {
        // A new provider per call, so each field's format and template are read from that field's
        // own configuration.
        return new EntryDataProvider(context, definition, field);
    }

    /**
     * Gives extending classes a chance to determine what entries this checklist should reference.
     */
    protected EntryIterator getCheckListEntries(final Context context, final FormDefinition definition, final Field field, final GetProperty formValues) {

        // Pick up any default values before attempting the look up
        final GetProperty sourceValues = formValues.withDefaults(definition.getFormProperties().getNamespace("default"));
        
        // This is the form value coming in
        final Set<? extends TractionId> ids = 
                SimpleProperties.loadSet(sourceValues, field.getName())
                                .stream()
                                .map(getEntryIdSpecToIdFunction(context))
                                .filter(Objects::nonNull)
                                .filter(TractionId::isValid)
                                // Preserve order here
                                .collect(Collectors.toCollection(LinkedHashSet::new));
        
        // The search is switched on only when one is configured, so without the setting the
        // request carries no search.
        final JournalRequest jrequest = context.createCleanJournalRequest();
        
        final SearchExpression search = getEligibleEntrySearch(context, definition, field);
        if (search != null){
            jrequest.setSearch(search);
            jrequest.setSearchActive(true);
        }
        
        final Predicate<? super Entry> customFilter = getEligibleEntryCustomFilter(context, definition, field);
        if (customFilter != null){
            // The default filter always applies unless a subclass returns null.
            jrequest.setCustomFilter(customFilter);
        }
        
        jrequest.setVolume('t');
        
        return context.getJournal().getEntries(ids, jrequest);

    }
    
    /**
     * Optional hook for limiting which entries are available at all for the checklist
     */
    protected Predicate<? super Entry> getEligibleEntryCustomFilter(final Context context, final FormDefinition definition, final Field field) {
        // Separators always pass; any other entry passes only if its entry class is a normal
        // action target.
        return (entry) -> {
            
            if (!entry.isSeparator() && !entry.getEntryClass().isNormalActionTarget()){
                return false;
            }
        
            return true;
        };
    }

    /**
     * Builds the configured eligible entry search, or returns null if none is set or it can't be parsed.
     */
    protected SearchExpression getEligibleEntrySearch(final Context context, final FormDefinition definition, final Field field) {
        final String searchExprStr = field.getConfiguration().getProperty(FIELD_PROP_NAME_ELIGIBLE_ENTRY_SEARCH);

        if (StringUtils.isBlank(searchExprStr)){
            return null;
        }

        try {
            // An unparsable search is logged and null is returned, so the checklist loses its
            // search restriction instead of failing; the custom filter still applies.
            return context.getSdkFactory().createInfixExpression(searchExprStr, 2, (Project)null);
        } catch (final InvalidSearchException e){
            Debug.logWarning(Debug.forms, e, "Can't apply search '" + searchExprStr + "' to " + field);
        }

        return null;
    }


}
