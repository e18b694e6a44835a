/*
 * Supplies setup values for nonconformity forms raised as follow-ups to feedback reports, through
 * hooks that the superclass calls. The follow-up target is resolved from the form properties as a
 * qm_feedback entry. getTemplateId chooses the template linked to the standard entry, and
 * onSetValues carries the initiator type into the results. Template choice prefers the standard's
 * initiator-type tags and falls back to the first outgoing uses_qm_nc_template reference.
 */
package com.bralatix.tom.data;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.InitiatorTypeAssociatedTags;
import com.bralatix.tom.csvattachmentdata.Standard;
import com.bralatix.tom.data.field.type.AbstractStandardEntryAssociatedValueDataProvider;

import org.apache.commons.lang3.StringUtils;

public final class NCSetupSource extends StandardAssociatedEntrySetupSource
{
    
    /**
     * Form property holding the initiator type, read both when choosing a template and when
     * copying the value into results.
     */
    private static final String FORM_PROP_NAME_INITIATOR_TYPE = "qm_nc_initiatortype";
    
    public NCSetupSource(Context ctx, Configuration sourceConfig,
            FormDefinition layoutDefinition)
    {
        super(ctx, sourceConfig, layoutDefinition);
    }
    
    @Override
    protected final String getFormFactoryName()
    {
        return "qm_nc";
    }
    
    @Override
    protected final Entry getFollowUpTargetEntry()
    {
        return getFollowUpTargetEntry(QMUtil.getTargetFeedbackFromFormPropertiesQ(formProperties(), ctx), "qm_feedback");
    }
    
    @Override
    protected final TractionId getTemplateId(GetProperty currentValues, Entry followUpTargetEntry, Entry standard)
    {
        // A template mapped to the initiator type wins; only when none is mapped does the lookup
        // fall back to references.
        TractionId initiatorTypeTag = getTemplateIdFromInitiatorType(currentValues, standard);
        if (initiatorTypeTag != null)
            return initiatorTypeTag;
        
        EntryIterator templates = standard.getReferences()
                .getReferences("uses_qm_nc_template", Reference.DIRECTION_OUTGOING)
                .toEntryIterator(ctx.createCleanJournalRequest());
        // Only the first referenced template is used if several exist; with none, null is
        // returned.
        if (templates.hasNext()) {
            return templates.next().getTractionId();
        }
        return null;
    }
    
    @Override
    protected final String getFollowUpTargetEntryFormPropertyName(Entry followupEntry)
    {
        // The same property name is returned whatever follow-up entry is passed.
        return "feedback_fqid";
    }
    
    @Override
    protected final String getDefaultFormTitle()
    {
        return "Nonconformity";
    }
    
    @Override
    protected final String getDefaultFormTitle(Entry followUpTargetEntry)
    {
        // Reads the target's TractionId name, so followUpTargetEntry must be non-null here.
        return "Nonconformity for Feedback Report " + followUpTargetEntry.getTractionId().getName();
    }
    
    @Override
    protected final void onSetValues(GetProperty currentValues, Entry followUpTargetEntry, Entry standardEntry,
            GetPutProperty results)
    {
        String initiatorType = currentValues.getProperty(FORM_PROP_NAME_INITIATOR_TYPE);
        // A blank or missing initiator type is not written, so results get no entry for it in the
        // default namespace.
        if (StringUtils.isNotBlank(initiatorType))
            results.getNamespace("default").putProperty(FORM_PROP_NAME_INITIATOR_TYPE, initiatorType);
    }
    
    private final TractionId getTemplateIdFromInitiatorType(GetProperty currentValues, Entry standard)
    {
        // Returns null on a blank tag name, on a standard with no stored data, or when no tags
        // exist for that initiator type; each null sends getTemplateId to the reference fallback.
        String initiatorTypeTagName = AbstractStandardEntryAssociatedValueDataProvider
                .getInitiatorTypeValueForAssociatedDataLookup(currentValues, FORM_PROP_NAME_INITIATOR_TYPE);
        
        if (StringUtils.isBlank(initiatorTypeTagName))
            return null;
            
        Standard standardPojo = TomUtil.getStandardManager().getData(standard);
        if (standardPojo == null) {
            return null;
        }
        
        InitiatorTypeAssociatedTags tags = standardPojo.getInitiatorTypeAssociatedTags(initiatorTypeTagName);
        
        if (tags == null)
            return null;
            
        return tags.getNcTemplateId(ctx);
    }
}
