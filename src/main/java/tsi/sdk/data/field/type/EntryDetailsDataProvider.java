package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Function;

import tsi.sdk.data.ReferenceBucket_;

/**
 * This {@link DataProvider} provides a pluggable way to look up a single-item 
 * {@link EntryDetails}-derived pseudo-subtype.
 */
public class EntryDetailsDataProvider extends AbstractContentDetailsProvider<EntryDetails> {

    private final Function<Entry, ? extends EntryDetails> provider;

    
    /**
     * Creates a default instance.
     * 
     * @param context   the SDK context
     * @param definition    the form definition it was on
     * @param field   the specific field
     */
    public EntryDetailsDataProvider(Context context, FormDefinition definition, Field field) {
        // The default builds plain EntryDetails; subclasses can pass a factory for a richer
        // subtype.
        this(context, definition, field, RpcFactory::createEntryDetails);
    }

    /**
     * Allows subclasses to provide instances of custom {@link EntryDetails} 
     * subclasses by implementing a provider function.
     * 
     * @param context   the SDK context
     * @param definition    the form definition it was on
     * @param field   the specific field
     * @param provider  how to create instances
     */
    public EntryDetailsDataProvider(Context context, FormDefinition definition, Field field, Function<Entry, ? extends EntryDetails> provider) {
        super(context, definition, field);
        this.provider = provider;
    }


    @Override
    protected final EntryDetails getDetails(Context context, String entryIdSpec){

        // A spec that doesn't parse to a single FQID gives null details, not an exception.
        final TractionId id = ReferenceBucket_.fqid2TractionId(entryIdSpec, true);

        if (id == null){
            Debug.logWarning("Failed to parse a single entry FQID from '" + entryIdSpec + "'.");
            return null;
        }

        final Entry entry = getEntry(context, id);
        // If the entry can't be loaded, details still carry the ID, so the client can keep the
        // reference.
        if (entry == null){
            return RpcFactory.createEntryDetailsWithIdOnly(context, id);
        }
        

        return this.provider.apply(entry);
    }

}
