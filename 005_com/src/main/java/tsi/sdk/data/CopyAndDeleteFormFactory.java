/*
 * Builds the copy-and-delete form: each createForm call returns a new CopyAndDeleteForm bound to
 * the given context and layout, and the factory keeps no state of its own.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class CopyAndDeleteFormFactory extends FormFactory {
	//#####################################################################
	// methods
	//#####################################################################
	
	@Override
	public Form createForm(Context context, FormDefinition layout) {
		return new CopyAndDeleteForm(context, layout);
	}

}
