/*
 * Fixes the content suggestion oracle to ItemDetails; the no-argument constructor passes a null
 * display/value pair provider to the superclass.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ItemDetails;

/**
 * SuggestOracle for the items
 */
public abstract class ItemOracle extends AbstractContentSuggestionOracle<ItemDetails>
{
	public ItemOracle()
	{
		this(null);
	}

	public ItemOracle(DisplayValuePairProvider<? super ItemDetails> pair)
	{
		super(pair);
	}
}
