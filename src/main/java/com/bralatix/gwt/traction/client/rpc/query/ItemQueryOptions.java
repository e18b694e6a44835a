/*
 * Options for item queries, keeping the result limit, custom SDL query, display template and
 * page-name search flag in the fields of the generic entry options base. asEntryQueryOptions
 * copies those four values into a general EntryQueryOptions.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class ItemQueryOptions extends AbstractGenericEntryQueryOptions<ItemDetails> {

    public ItemQueryOptions() {
    }

    public ItemQueryOptions( int maxResults, TemplateEvaluationParameters customSdlQuery, String customResultDisplaySdlTemplate, boolean searchPageNames ) {
        super( maxResults, customSdlQuery, customResultDisplaySdlTemplate, searchPageNames );
    }

    public EntryQueryOptions asEntryQueryOptions() {
        return new EntryQueryOptions( maxResults, customSdlQuery, customResultDisplaySdlTemplate, searchPageNames );
    }
}
