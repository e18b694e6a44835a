package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Map;

/**
 * Data handler for editing existing multiple entries in the same form.
 */
public class MultiEditSource extends ClassicEntrySource {

    /**
     * Main constructor for clients.
     *
     * @param parentContext the context for the session involving this source
     * @param config configuration (defaults, and such)
     * @param formSourceConfig configuration properties for this source object, as opposed to the factory
     * @param form the form that presents the data to/from this source
     * @throws AuthenticationException
     */
    public MultiEditSource(Context parentContext,
            Configuration config,
            GetProperty formSourceConfig,
            FormDefinition form) throws AuthenticationException {
        // Passes null for the fqid key, so this source is not bound to a single target entry; the
        // entries to edit arrive in the posted "entries" value instead.
        super(parentContext, config, formSourceConfig, null, form);
    }

    @Override
    public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
        // Only defaults are applied; no single entry's values are loaded, because several entries
        // share this form.
        applyDefaults(defaultValues, store);
    }

    @Override
    public void setValues(GetProperty values, GetPutProperty errors) {
        // Cookie values are stored before any entry is written, even when "entries" is absent.
        setCookieValues(values);
        String entries = values.getProperty("entries");

        if (entries != null) {
            RapidSelector rs = ctx.getRapidSelector();
            for (TractionId id : rs.parseTractionIds(entries)) {
                // Each listed id gets its own per-entry source sharing this source's config,
                // buckets and field names, so every entry receives the same posted values.
                ClassicEntrySource entry = new ClassicEntrySource(ctx, sourceFactoryConfig, config, null, id, null, referenceBuckets, getFieldNames());
                // Errors from all entries accumulate into the one shared errors store.
                entry.setValues(values, errors);
            }
        }
    }

}
