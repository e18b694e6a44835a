/*
 * Factory that builds a SingleReclassifyForm for each context and form definition it is given. Its
 * configuration goes to the FormFactory base.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class SingleReclassifyFormFactory
extends FormFactory
{
    
    public SingleReclassifyFormFactory(Configuration config)
    {
        super(config);
    }
    
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.data.FormFactory#createForm(com.bralatix.sdk.Context, com.bralatix.sdk.data.FormDefinition)
     */
    @Override
    public SingleReclassifyForm createForm(Context context, FormDefinition definition)
    {
        // Each call returns a new form, so no state is shared between forms.
        return new SingleReclassifyForm( context, definition );
    }
    
}
