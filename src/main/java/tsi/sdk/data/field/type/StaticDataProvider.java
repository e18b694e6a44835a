/*
 * Supplies a field's view content from a fixed collection captured at construction, returning the
 * same entries on every call regardless of form values.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.Collection;

public final class StaticDataProvider extends AbstractDataProvider {

    private final Collection< ViewContent > fieldData;
    
	protected StaticDataProvider( final Context context, final FormDefinition formDefinition, final Field field, final Collection< ViewContent > fieldData ) {
		super( context, formDefinition, field );
		// The collection is copied, so later changes to the caller's collection do not alter what
		// this provider returns; a null collection throws here.
		this.fieldData = new ArrayList<>( fieldData );
	}

    @Override
    protected final ArrayList< ViewContent > getFieldData( final GetProperty formValues ) {
        // Each call returns a fresh list, so callers may modify it without affecting the stored
        // data.
        return new ArrayList<>( fieldData );
    }

}
