/*
 * Content pill box for choosing items. The default instance builds one provider from
 * ContentDetails and uses it for both the ClassicItemOracle behind an ItemSearch with default
 * options and for the pill box itself, so suggestions and pills render alike. Construction goes
 * only through the factory methods, and the box adds the "pillbox-item" style.
 */
package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.controls.ClassicItemOracle;
import com.bralatix.gwt.traction.client.controls.ItemOracle;
import com.bralatix.gwt.traction.client.controls.ItemSearch;

/**
 * PillBox for picking items.
 */
public final class ItemDetailsPillBox extends AbstractContentPillBox<ItemDetails, ItemOracle, ItemSearch> {

    public static final DisplayValuePairProvider<? super ItemDetails> getDefaultDisplayValueProvider() {
        // A new provider is created on each call, so default boxes do not share one.
        return ContentDetails.getIdContentDisplayFqidValueProvider(66);
    }

    public static final ItemDetailsPillBox createDefaultInstance() {
        DisplayValuePairProvider<? super ItemDetails> pair = getDefaultDisplayValueProvider();
        // The same pair object serves the oracle and the box, which keeps suggestion text and pill
        // text consistent.
        return createInstance(ItemSearch.createInstanceWithDefaultOptions(new ClassicItemOracle(pair)), pair);
    }

    public static final ItemDetailsPillBox createInstance(
                                                          ItemSearch search,
                                                          DisplayValuePairProvider<? super ItemDetails> pair
            ) {
        return new ItemDetailsPillBox(search, pair);
    }

    private ItemDetailsPillBox(ItemSearch search, DisplayValuePairProvider<? super ItemDetails> pair) {
        super(search, pair);
        addStyleName("pillbox-item");
    }

}
