package core.traction.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore;

public final class SearchFilterFormFactory extends FormFactory {
	
    @Override
    public final Form createForm(final Context context, 
    							 final FormDefinition layout, 
    							 final PropStore properties) {
        // Every form this factory makes is a SearchFilterForm.
        return new SearchFilterForm(context, layout, properties);
    }

    
    
    @Override
    public final SchemaBuilder getSchemaBuilder(final Context context, 
    											final GetProperty2 bootstrapFormProperties,
                                                final User edit) {
        // The schema is built from the bootstrap properties; the edit user is not used.
        return new SearchFilterFormSchemaBuilder(context, this, bootstrapFormProperties);
    }
}
