package tsi.sdk.data.entry;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.Set;

import tsi.sdk.data.AbstractDataSource;

/**
 * Submit strategy that submits the entry first and then applies the label
 * changes through a separate reclassify operation.
 *
 */
public final class SeparateTagChangesFromMainEntrySubmitStrategy extends AbstractSubmitStrategy
implements SubmitStrategy {
    /**
     * Builds the new instance, with the current context and sources.
     */
    public SeparateTagChangesFromMainEntrySubmitStrategy(Context context, AbstractDataSource source, GetProperty values, LabelGrouper labelGrouper) {
        super(context, source, values, labelGrouper);
    }

    @Override
    public final void submit(NewContentEntry entry) throws AuthenticationException, SubmitException {
        // create new entry
        TractionId id = entry.submit();

        // Insertion-ordered sets keep the removals and additions in the order they were
        // determined, and drop duplicates.
        Set<LabelName> removes = new LinkedHashSet<>();
        Set<LabelName> adds = new LinkedHashSet<>();
        determineLabelsForReclassify(id, removes, adds);

        // The reclassify step is skipped when nothing changes, so the entry is submitted only
        // once.
        if(!adds.isEmpty() || !removes.isEmpty()) {
            // label changes
            try {
                NewSingleReclassify recat = context.getSdkFactory().createNewSingleReclassify(id);

                // perform label modifications
                for(LabelName r : removes) {
                    // All removals are queued before the additions.
                    recat.remove(0, r);
                }

                for(LabelName a : adds) {
                    recat.add(0, a);
                }

                // submit label modifications
                recat.submit();
            }
            catch(NoLabelChangesException e) {
                // No label changes, only traced.
                Debug.forms.println("No label changes to be performed.");
                // The exception is traced, not rethrown; the entry has already been submitted at
                // this point.
                Debug.forms.printStackTrace(e);
            }
            catch(Exception e) {
                // Failure to apply label changes is only logged.
                Debug.logWarning(Debug.forms, e, "Unable to perform label changes.");
            }
        }
    }
}
