/*
 * Search box for ItemDetails, built only through the static factories. Each factory passes down to
 * the private constructor, which replaces a null oracle with a ClassicItemOracle and null options
 * with the item search defaults.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.ItemDetails;

/**
 * SuggestBox for items
 */
public final class ItemSearch extends AbstractContentSearch<ItemDetails, ItemOracle>
{
	/**
	 * Create a default instance using a ClassicItemOracle and the default item search options
	 */
	public static final ItemSearch createDefaultInstance()
	{
		return createInstanceWithDefaultOptions(new ClassicItemOracle());
	}

	public static final ItemSearch createInstanceWithDefaultOptions(ItemOracle oracle)
	{
		return createInstance(oracle, SimpleSuggestBoxFactory.getOptionsForItemSearch(null));
	}

	public static final ItemSearch createInstance(
			ItemOracle oracle, SimpleSuggestBoxOptions options)
	{
		return new ItemSearch(oracle, options);
	}

	private ItemSearch(ItemOracle oracle, SimpleSuggestBoxOptions options)
	{
		super(
				oracle == null ? new ClassicItemOracle() : oracle,
				options == null ? SimpleSuggestBoxFactory.getOptionsForItemSearch(null) : options
		);
	}
}
