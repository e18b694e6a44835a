/*
 * Extends the form entry source so that, whenever dependent fields are recalculated, fields mapped
 * to the garvalin_request namespace are filled from the approval request type whose code is
 * selected in that namespace. The code is looked up through the ApprovalRequestTypes singleton,
 * its GetProperty view supplies each value by name, and the base class then runs its own update.
 */
package com.garvalin.request.data;

import com.garvalin.request.ApprovalRequestData;
import com.garvalin.request.ApprovalRequestTypes;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

/**
 * An EntrySource subclass that adds GARVALIN-specific logic.
 */
public final class RequestEntrySource extends EntrySource {

    public RequestEntrySource(final Context context, final Configuration sourceFactoryConfig,
            final FormDefinition definition, final GetProperty formSourceConfig,
            final AbstractEntrySource.Parameters params) {
        super(context, sourceFactoryConfig, definition, formSourceConfig, params);
    }

    /** {@inheritDoc} */
    @Override
    protected void updateDependentFields(final NewContentEntry entry, final GetProperty currentValues,
            final GetPutProperty updates, final String modifiedKey) {

        // get the simple mapping of currently selected request code to approval request data
        final GetPutProperty requestEntryProps = entry.getProperties().getNamespace("garvalin_request");
        // A missing code loads as "" and is trimmed; since loadInstance rejects empty codes, a
        // blank selection never matches a type and data is null.
        final String code = SimpleProperties.loadString(requestEntryProps, "code", "").trim();
        // getInstance reads the CSV on the first call after a reset, so an unreadable file
        // surfaces here as a TractionRuntimeException.
        final ApprovalRequestData data = ApprovalRequestTypes.getInstance().getTypeForCode(code);
        Debug.forms.println("RequestEntrySource - updateDependentFields: code '", code, "' => ", data);

        // use an empty getProperty if no data exists for the selected code
        final GetProperty fromData;
        // With no matching type, fields are written from an empty view instead of keeping the
        // previous type's values.
        if (data == null) {
            fromData = SimpleProperties.emptyGetProperty();
        } else {
            fromData = data.asGetProperty();
        }

        // sync all garvalin_request-prefixed fields
        for (final String key : this.getFieldNamesForUpdateDependentFields(modifiedKey)) {
            // Only the prefixed fields the base class reports for this modified key are synced;
            // with SimpleApprovalRequestData, a suffix outside its ten names reads null.
            if (key.startsWith("property_garvalin_request_")) {
                // "property_garvalin_request_reviewer1" gives "reviewer1".
                final String propName = key.substring("property_garvalin_request_".length());
                // Values go into the entry's garvalin_request namespace, not into updates, and
                // this happens before the base class runs.
                SimpleProperties.saveString(requestEntryProps, propName, fromData.getProperty(propName));
            }
        }

        // do the rest
        super.updateDependentFields(entry, currentValues, updates, modifiedKey);
    }
}
