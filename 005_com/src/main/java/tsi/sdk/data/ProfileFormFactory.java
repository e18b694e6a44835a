/*
 * Creates a ProfileForm over the given layout; that form adds its profile fields to the layout
 * when it is constructed.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class ProfileFormFactory extends FormFactory {
	@Override
	public Form createForm(Context context, FormDefinition layout) {
		return new ProfileForm(context, layout);
	}
}
