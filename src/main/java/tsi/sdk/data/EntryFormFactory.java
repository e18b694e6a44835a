/*
 * Supplies the form framework with plain EntryForm instances, which carry the default project,
 * relationship, comment and email-reply setup for new entries.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class EntryFormFactory
    extends FormFactory
{

    public EntryFormFactory(Configuration config)
    {
        super(config);
    }

    @Override
    public EntryForm createForm(Context context, FormDefinition definition)
    {
        // Builds a fresh form on each call, so forms share no state.
        return new EntryForm(context, definition);
    }

}
