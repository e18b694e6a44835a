package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Creates forms that have an ability to show the user's profile data.
 */
public class ProfileFormFactory extends FormFactory {

    /**
     * Main constructor.
     *
     * @param config configuration for the factory
     */
    public ProfileFormFactory(Configuration config) {
        // Forms built here are always ProfileForm instances over the given layout.
        super(config);
    }

    @Override
    public ProfileForm createForm(Context context,
            FormDefinition layout) {
        return new ProfileForm(context, layout);
    }
}
