/*
 * Submits the entry first and then applies its label changes as a separate reclassify against the
 * id that the submit returned. The inherited determineLabelsForReclassify fills the remove and add
 * lists. Failures in the second phase are logged and not thrown, so the entry stays submitted even
 * when relabelling fails.
 */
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

import java.util.ArrayList;

import tsi.sdk.data.AbstractDataSource;

/**
 * apply the tag changes in a second phase, after the main entry has been submitted.
 */
public final class SeparateTagChangesFromMainEntrySubmitStrategy extends AbstractSubmitStrategy
        implements SubmitStrategy
{
    public SeparateTagChangesFromMainEntrySubmitStrategy(Context context,
            AbstractDataSource source, GetProperty values, LabelGrouper labelGrouper)
    {
        super(context, source, values, labelGrouper);
    }

    @Override
    public final void submit(NewContentEntry entry)
            throws AuthenticationException, SubmitException
    {
        // The submit has to come first because the reclassify below needs the id it returns.
        TractionId id = entry.submit();
        // Perform the entry relabel now.
        ArrayList<LabelName> removes = new ArrayList<>();
        ArrayList<LabelName> adds = new ArrayList<>();
        determineLabelsForReclassify(id, removes, adds);
        // When neither list has anything in it, no reclassify object is created or submitted.
        if (adds.isEmpty() && removes.isEmpty())
            return;

        try
        {
            NewSingleReclassify recat = context.getSdkFactory().createNewSingleReclassify(id,
                    context);
            // All removals are queued before any additions, and the changes are sent together in
            // one submit.
            for (LabelName r : removes)
                recat.remove(0, r);
            for (LabelName a : adds)
                recat.add(0, a);
            recat.submit();
        } catch (NoLabelChangesException e)
        {
            // A reclassify that finds nothing to change is only reported to the debug log.
            Debug.forms.println("No label changes to be performed.");
            Debug.forms.printStackTrace(e);
        } catch (Exception e)
        {
            // Any other failure is logged as a warning, and submit still returns normally.
            Debug.logWarning(Debug.forms, e, "Unable to perform label changes.");
        }
    }
}
