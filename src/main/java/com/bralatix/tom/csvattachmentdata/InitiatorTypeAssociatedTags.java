/*
 * Declares a contract pairing an initiator type string with four sets of tag strings and a
 * template id resolved through an SDK context.
 */
package com.bralatix.tom.csvattachmentdata;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

import java.util.Set;

public interface InitiatorTypeAssociatedTags {
    public String getInitiatorType();
    public Set<String> getIssueTypes();
    public Set<String> getControlTypes();
    public Set<String> getCorrectionTypes();
    public Set<String> getConsequences();
    public TractionId getNcTemplateId(Context sdkContext);
}
