/*
 * Builds a CopyArticleAndTasksSource for a form. It hands over the factory's own configuration and
 * default parameters derived from the context, the form source configuration and the definition.
 * Each call creates a new source, so per-submission state such as the new article id is never
 * shared between forms.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class CopyArticleAndTasksSourceFactory extends EntrySourceFactory {

    public CopyArticleAndTasksSourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public CopyArticleAndTasksSource createSource(Context context, 
                                                  GetProperty formSourceConfig,
                                                  FormDefinition definition) 
            throws AuthenticationException {
        return new CopyArticleAndTasksSource(context,
                                             getConfiguration(),
                                             definition,
                                             formSourceConfig,
                                             createDefaultParameters(context,
                                                                     formSourceConfig,
                                                                     definition));
    }
}
