/*
 * Factory that wraps each context and form definition in a new SingleReclassifyForm.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class SingleReclassifyFormFactory extends FormFactory {
	@Override
	public SingleReclassifyForm createForm(Context context, FormDefinition formDefinition) {
		return new SingleReclassifyForm(context, formDefinition);
	}
}
