/*
 * Folds label additions into the entry itself so they are submitted in the same call as the entry.
 * Label changes are worked out against entry 0 of the entry's project through
 * determineLabelsForReclassify. The additions are then split into entry references and plain label
 * strings. Both sets are placed on the entry before its single submit.
 */
package tsi.sdk.data.entry;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;

import java.util.LinkedHashSet;
import java.util.Set;

import tsi.sdk.data.AbstractDataSource;

/**
 * Submit strategy that sets the added labels on the entry itself, so they are
 * submitted together with the main entry.
 *
 */
public final class TagsWithMainEntrySubmitStrategy extends AbstractSubmitStrategy
implements SubmitStrategy {
    /**
     * Builds the new instance, with the current context and sources.
     */
    public TagsWithMainEntrySubmitStrategy(
            Context context, AbstractDataSource source, GetProperty values, LabelGrouper labelGrouper) {
        super(context, source, values, labelGrouper);
    }

    @Override
    public final void submit(NewContentEntry entry) throws AuthenticationException, SubmitException {
        // Updates only log a warning here; the same path still runs for them.
        if(entry instanceof NewEdit) {
            Debug.logWarning(
                    "Using TagsWithMainEntrySubmitStrategy on an update operation."
                    + " Consider using SeparateTagChangesFromMainEntrySubmitStrategy instead.");
        }

        // The cast throws ClassCastException if the entry's project is not a Project_.
        Project_ project = (Project_)entry.getProject();
        // Labels are compared against the project's entry 0 rather than against the entry being
        // submitted.
        TractionId baseId = project.getEntryId(0);

        Set<LabelName> removes = new LinkedHashSet<>();
        Set<LabelName> adds = new LinkedHashSet<>();
        determineLabelsForReclassify(baseId, removes, adds);

        // Separate labels to apply from own entry labels ... not much use for removes
        Set<String> newRegularLabelsRs = new LinkedHashSet<>();
        Set<TractionId> newEntryLabelsIds = new LinkedHashSet<>();

        // LinkedHashSet keeps the order of the additions and drops duplicates.
        for(LabelName labelName : adds) {
            TractionId entryId = labelName.getTractionId();

            // A label that carries a TractionId is added by that id; any other label is added by
            // its rapid-selector text.
            if(entryId != null) {
                newEntryLabelsIds.add(entryId);
            }
            else {
                newRegularLabelsRs.add(labelName.getRapidSelectorFormat());
            }
        }

        // Both label sets must be set before submit so that they travel with the entry.
        entry.setLabels(newRegularLabelsRs);
        entry.setEntryLabels(newEntryLabelsIds);

        entry.submit();
    }
}
