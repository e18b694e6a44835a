/*
 * Provides a drop-down field type for choosing a goal on an entry form. The label bucket comes
 * from the form's expected entry class, or from a system "goal" bucket when there is none. Options
 * come from TechnicalSupportGoalDataProvider, which lists a blank option first and then every
 * technical support entry for the form. ENTRY2ENTRY_TAG_OPTION renders each entry as "project >
 * title", with the goal's fqid as the option value.
 */
package com.bralatix.supportrequest.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.supportrequest.SupportRequestUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.function.Function;

import tsi.sdk.data.LabelNameBucket_;
import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.AbstractLabelNameBucketLabelFieldType;

/**
 * A drop down menu field type for selecting the goal in an entry form,
 * offering only the technical support goals available to the form.
 */
public final class SupportRequestGoalSelectorFieldType extends AbstractLabelNameBucketLabelFieldType {
    /**
     * The function to convert a goal entry to a drop down option. 
     */
    private static final Function<Entry, ViewData> ENTRY2ENTRY_TAG_OPTION
            = new Function<Entry, ViewData>() {
        
        public final ViewData apply(Entry projectGoal) {
            ViewData option = new ViewData();
            TractionId id = projectGoal.getTractionId();
            // The project's display name prefixes the goal title, so project "P" with goal "T"
            // shows as "P > T".
            option.setOutput(id.getProject().getDisplayName() + " > " + projectGoal.getTitleText());
            // The value is the goal's fqid as a string, which is the same number the entry form
            // stores as a long under default_goal.
            option.putProperty("value", NativeTypeConversion.longToString(id.getFqid()));
            return option;
        }
    };
    
    private static final class TechnicalSupportGoalDataProvider
            extends AbstractDataProvider {
        private TechnicalSupportGoalDataProvider(
                Context context, FormDefinition definition, Field field) {
            
            super(context, definition, field);
        }

        @Override
        protected ArrayList<ViewContent> getFieldData(GetProperty formValues) {
            // The empty first option lets the field show no goal. formValues are not read, so the
            // list does not depend on other fields.
            ArrayList<ViewContent> ret = new ArrayList<>();
            ViewData data = new ViewData();
            data.setOutput("");
            data.putProperty("value", "");
            ret.add(data);

            // Each entry is converted in iteration order and appended after the blank option.
            CollectionsUtil.addConvertedFromIterator(
                    SupportRequestUtil.getTechnicalSupportEntriesForForm(context), 
                    ret, ENTRY2ENTRY_TAG_OPTION);
            
            return ret;
        }
    }
    
    public SupportRequestGoalSelectorFieldType(Configuration config) {
        super(config);
    }
    
    @Override
    protected final LabelNameBucket getLabelNameBucket(Context context, FormDefinition definition, Field field) {
        return getLabelNameBucket(field, definition.getExpectedEntryClass(context));
    }

    private final LabelNameBucket getLabelNameBucket(Field field, EntryClass entryClass) {
        // Without an expected entry class, a system bucket named "goal" is built from the field's
        // own name and display name. Otherwise, the class's "goal" bucket is used.
        if (entryClass == null) {
            return LabelNameBucket_.createSystemTypeInstance(field.getName(), field.getDisplayName(), "goal");
        } else {
            return entryClass.getLabelNameBucket("goal");
        }
    }

    @Override
    protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
        return new TechnicalSupportGoalDataProvider(context, definition, field);
    }
}
