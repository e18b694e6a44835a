/*
 * Turns an FQID, which may name an item, into an ItemDetails object for display. getDetails parses
 * the text into a TractionId, loads the entry with the inherited getEntry, and picks the item that
 * ID names. It then passes that item to the provider function, which is
 * RpcFactory::createItemDetails unless another is given.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Function;

import tsi.sdk.data.ReferenceBucket_;

/**
 * Provides the data for a field of type 
 * {@link com.bralatix.gwt.traction.client.ItemDetails ItemDetails} (or one of its subclasses).
 */
public class ItemDetailsDataProvider extends AbstractContentDetailsProvider<ItemDetails> {
	
	/**
	 * Builds the returned details from whichever item was chosen, the named item or the title
	 * item.
	 */
	private final Function<Item, ? extends ItemDetails> provider;

	public ItemDetailsDataProvider(Context context, FormDefinition form, Field field) {
		this(context, form, field, RpcFactory::createItemDetails);
	}

	public ItemDetailsDataProvider(Context context, FormDefinition form, Field field, Function<Item, ? extends ItemDetails> provider) {
		super(context, form, field);
		this.provider = provider;
	}

	@Override
	protected final ItemDetails getDetails(final Context context, final String itemFQID) {
		// The second argument is false here, where the entry provider passes true; a null result
		// means the text could not be parsed, and null is returned.
		final TractionId id = ReferenceBucket_.fqid2TractionId(itemFQID, false);
		if(id == null) {
			Debug.logWarning("Failed to parse a single entry FQID with optional item ID from '" + itemFQID + "'.");
			return null;
		} else {
			final Entry entry = getEntry(context, id);
			// A missing entry still yields details holding only the ID, so the reference is kept.
			if (entry == null) {
				return RpcFactory.createItemDetailsWithIdOnly(id);
			} else {
				final Item contentItem = entry.getItem(id);
				if (contentItem == null) {
					// the referenced item is missing, so fall back to the title item
					Debug.logWarning("The item " + id.getId() 
							+ " does not appear to exist on the entry " + entry + ".");
					return provider.apply(entry.getTitleItem());
				} else {
					return provider.apply(contentItem);
				}
			}
		}
	}
}
