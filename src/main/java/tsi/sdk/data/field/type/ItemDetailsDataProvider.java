/*
 * Resolves one item's details from a form value holding an entry FQID with an optional item ID,
 * and converts the item with a pluggable function into client-side ItemDetails. getDetails parses
 * the value, loads the entry through the inherited getEntry, and falls back in stages. An
 * unparseable value gives null, a missing entry gives details carrying only the ID, and an unknown
 * item gives the entry's title item instead.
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
 * A data provider that will lookup an item's details from the form properties. The form properties value should be a
 * single-entry FQID (with optional item ID).
 */
public class ItemDetailsDataProvider extends AbstractContentDetailsProvider<ItemDetails> {
    private final Function<Item, ? extends ItemDetails> provider;

    public ItemDetailsDataProvider(final Context context,
                                   final FormDefinition form,
                                   final Field field) {
        // RpcFactory::createItemDetails is the default converter; the four-argument constructor
        // lets a caller supply a function that returns a subtype of ItemDetails.
        this(context, form, field, RpcFactory::createItemDetails);
    }

    public ItemDetailsDataProvider(final Context context,
                                   final FormDefinition form,
                                   final Field field,
                                   final Function<Item, ? extends ItemDetails> provider) {
        super(context, form, field);
        this.provider = provider;
    }

    @Override
    protected final ItemDetails getDetails(final Context context,
                                           final String entryFqidValue) {
        // A null result means the value could not be read as an FQID, and the method then returns
        // null rather than an empty details object.
        final TractionId itemId = ReferenceBucket_.fqid2TractionId(entryFqidValue, false);
        if (itemId == null) {
            Debug.logWarning("Failed to parse a single entry FQID with optional item ID from '" + entryFqidValue + "'.");
            return null;
        }

        final Entry entry = getEntry(context, itemId);
        if (entry == null) {
            // The ID parsed but no entry was found, so the result still carries the ID even though
            // no further details are available.
            return RpcFactory.createItemDetailsWithIdOnly(context, itemId);
        }

        final Item item = entry.getItem(itemId);
        if (item == null) {
            Debug.logWarning("The item " + itemId.getId() + " does not appear to exist on the entry " + entry + ".");
            // When the item ID names no item on this entry, the entry's title item is converted
            // instead, so the caller still receives details for that entry.
            return provider.apply(entry.getTitleItem());
        }

        return provider.apply(item);
    }
}
