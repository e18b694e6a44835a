/*
 * Turns an entry FQID stored in a field into an EntryDetails object for display. getDetails parses
 * the string into a TractionId, loads the entry with the inherited getEntry, and hands it to the
 * provider function. That function is RpcFactory::createEntryDetails unless another one is passed
 * in, such as RpcFactory::createGoal from GoalFieldType.
 */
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
 * Provides the data for a field of type 
 * {@link com.bralatix.gwt.traction.client.EntryDetails EntryDetails} (or one of its subclasses).
 * 
 * @see EntryFieldType
 */
public class EntryDetailsDataProvider extends AbstractContentDetailsProvider<EntryDetails> {
	
	private final Function<Entry, ? extends EntryDetails> provider;

	public EntryDetailsDataProvider(Context context, FormDefinition form, Field field) {
		this(context, form, field, RpcFactory::createEntryDetails);
	}

	public EntryDetailsDataProvider(Context context, FormDefinition form, Field field, Function<Entry, ? extends EntryDetails> provider) {
		super(context, form, field);
		this.provider = provider;
	}

	@Override
	protected final EntryDetails getDetails(final Context context, final String entryFQID) {
		final TractionId id = ReferenceBucket_.fqid2TractionId(entryFQID, true);
		// An unparseable FQID gives null after a warning. A valid ID whose entry cannot be loaded
		// still yields details carrying only the ID, so the reference is kept.
		if(id == null) {
			Debug.logWarning("Failed to parse a single " + "entry" + " FQID from '" + entryFQID + "'.");
			return null;
		} else {
			final Entry entry = getEntry(context, id);
			if (entry == null) {
				return RpcFactory.createEntryDetailsWithIdOnly(id);
			} else {
				return provider.apply(entry);
			}
		}
	}

}
