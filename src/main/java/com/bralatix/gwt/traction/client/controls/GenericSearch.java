/*
 * Factory methods for a suggest box backed by a GenericOracle; the private constructor forces
 * creation through them. createInstance substitutes a new TextBox and an unconfigured
 * GenericOracle for null arguments. The default-options paths take their options from
 * SimpleSuggestBoxFactory.getOptionsForGenericSearch(null).
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.Options;

public class GenericSearch extends SimpleSuggestBox<Options, GenericOracle>
{

    public static GenericSearch createDefault(TextBox textbox, String sdlTemplate, GenericOracle.GetVariables getVariables)
    {
        return createWithDefaultOptions(textbox, new GenericOracle(sdlTemplate, getVariables));
    }

    /**
     * The resulting oracle has no template yet, so it needs setup before it can fetch suggestions.
     */
    public static GenericSearch createWithDefaultOptions()
    {
        return createWithDefaultOptions(null, null);
    }

    public static GenericSearch createWithDefaultOptions(TextBox textbox, GenericOracle oracle)
    {
        return createInstance(textbox, oracle, SimpleSuggestBoxFactory.getOptionsForGenericSearch(null));
    }

    public static GenericSearch createInstance(TextBox textbox, GenericOracle oracle, SimpleSuggestBoxOptions options)
    {
        return new GenericSearch((textbox == null) ? new TextBox(): textbox, (oracle == null) ? new GenericOracle(): oracle, options);
    }

    private GenericSearch(TextBox textbox, GenericOracle oracle, SimpleSuggestBoxOptions options)
    {
        super(textbox, oracle, options);
    }
}
