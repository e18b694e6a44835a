/*
 * Works out which labels to add for an entry, puts all of them on the new entry, and then submits
 * it once. As a result, tag changes go out in the same call as the main content. When given a
 * NewEdit it logs a warning but still continues. The constructor only hands the context, source,
 * values and label grouper to the superclass.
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

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.data.AbstractDataSource;

/**
 * The TagsWithMainEntrySubmitStrategy class submits all tags with the main source submit.
 */

public final class TagsWithMainEntrySubmitStrategy extends AbstractSubmitStrategy implements SubmitStrategy {

    ///////////////////////// Constructor ///////////////////////

    public TagsWithMainEntrySubmitStrategy(Context context, AbstractDataSource source, GetProperty values, LabelGrouper labelGrouper) {
        super(context, source, values, labelGrouper);
    }

    ///////////////////////// Public Methods /////////////////////////

    @SuppressWarnings("boxing")
    @Override
    public final void submit(NewContentEntry entry) throws AuthenticationException, SubmitException {
        // The warning does not stop processing; updates go through the same steps as new entries.
        if (entry instanceof NewEdit) {
            Debug.logWarning("Using TagsWithMainEntrySubmitStrategy on an update operation. "
                    + "Consider using "
                    + "SeparateTagChangesFromMainEntrySubmitStrategy"
                    + " instead.");
        }
        // The cast requires the entry's project to be a Project_, and any other project type
        // throws ClassCastException. The id from getEntryId(0) becomes the base id for the
        // reclassify step.
        Project_ project = (Project_) entry.getProject();
        TractionId baseId = project.getEntryId(0);

        // Get labels to add/remove
        ArrayList<LabelName> removes = new ArrayList<LabelName>();
        ArrayList<LabelName> adds = new ArrayList<LabelName>();
        // Both lists start empty and determineLabelsForReclassify fills them in place.
        determineLabelsForReclassify(baseId, removes, adds);

        // Split into entry labels and rapid selector format labels
        List<String> newRegularLabelsRs = new ArrayList<String>();
        List<TractionId> newEntryLabelsIds = new ArrayList<TractionId>();
        // A label that carries a TractionId is treated as an entry label and added by id. Any
        // other label is added as its rapid selector format string, built with a null argument.
        for(LabelName labelName: adds) {
            TractionId entryId = labelName.getTractionId();
            if(entryId != null) {
                newEntryLabelsIds.add(entryId);
            } else {
                newRegularLabelsRs.add(labelName.getRapidSelectorFormat(null));
            }
        }

        // Add all tags in one shot
        entry.setLabels(newRegularLabelsRs);
        // Together with setLabels above, this sets both label lists before the single submit. An
        // empty adds list sets both to empty lists.
        entry.setEntryLabels(newEntryLabelsIds);

        // Submit it all
        entry.submit();
    }

}
