/*
 * Creates the search filter form from its definition and the schema builder from the bootstrap
 * form properties. The user to load as is not used when building the schema.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.props.GetProperty;

public final class SearchFilterFormFactory extends FormFactory {

	public SearchFilterFormFactory(Configuration config) {
		super(config);
	}
	
	@Override
	public final Form createForm(Context ctx, FormDefinition syntaxMacroFormDefinition) {
		return new SearchFilterForm(ctx, syntaxMacroFormDefinition);
	}

	@Override
	public final SchemaBuilder getSchemaBuilder(Context ctx, GetProperty bootstrapFormProperties, User loadAs) {
		return new SearchFilterFormSchemaBuilder(ctx, this, bootstrapFormProperties);
	}

}
