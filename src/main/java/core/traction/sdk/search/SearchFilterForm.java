/*
 * Search filter form that adds no behaviour of its own; the constructor just passes the context
 * and definition to the base form.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;

public final class SearchFilterForm extends Form {
    public SearchFilterForm(final Context context, 
    						final FormDefinition definition) {
        super(context, definition);
    }
}
