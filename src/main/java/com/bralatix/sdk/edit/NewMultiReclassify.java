package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import java.util.Collection;

/**
 * Classify a label to multiple entries in one operation.
 *
 */
public interface NewMultiReclassify
   extends NewRecord {

    /**
     * Add a target entry.
     */
    public void addTarget(TractionId entryId) throws AuthenticationException;
    
    /**
     * Add target entries.
     */
    public void addTargets(Collection<? extends TractionId> entryIds) throws AuthenticationException;

    /**
     * Add a label.
     */
    public void addLabel(LabelName label) throws AuthenticationException;

    /**
     * Add labels.
     */
    public void addLabels(Collection<? extends LabelName> labels) throws AuthenticationException;

    /**
     * Remove a label.
     */
    public void removeLabel(LabelName label) throws AuthenticationException;

    /**
     * Remove labels.
     */
    public void removeLabels(Collection<? extends LabelName> labels) throws AuthenticationException;

    /**
     * Replace a target label with the replacement labels.
     */
    public void changeLabel(LabelName targetLabel, Collection<? extends LabelName> replacementLabels) throws AuthenticationException;

    /**
     * Replace a target label with the replacement label.
     */
    public void changeLabel(LabelName targetLabel, LabelName replacementLabel) throws AuthenticationException;

    /**
     * Whether or not there are any changes to be made at all,
     * in which case submitting it would be a pointless wasted edit.
     */
    public boolean hasChangesToPerform();

}
