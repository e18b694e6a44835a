/*
 * Supplies EntryForm instances to the form framework, passing context, layout and properties
 * straight through.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.PropStore;

public class EntryFormFactory extends FormFactory
{
    @Override
    public Form createForm(Context context, FormDefinition layout, PropStore properties)
    {
        return new EntryForm(context, layout, properties);
    }
}
