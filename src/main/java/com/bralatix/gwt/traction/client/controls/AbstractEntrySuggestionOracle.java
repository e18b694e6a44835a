/*
 * Narrows the content suggestion oracle to entry items. Both constructors pass straight through,
 * so a missing provider again means items supply their own text and value.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;

public abstract class AbstractEntrySuggestionOracle<T extends EntryDetails>
    extends AbstractContentSuggestionOracle<T>
{
    public AbstractEntrySuggestionOracle() {super();}
    public AbstractEntrySuggestionOracle(DisplayValuePairProvider<? super T> pair) {super(pair);}
}
