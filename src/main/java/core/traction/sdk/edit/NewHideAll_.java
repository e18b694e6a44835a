package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;

import java.util.List;

import tsi.sdk.Context_;

/**
 * Hides every visible revision of a target rather than one resolved revision, so targets are
 * gathered without the filtering in getRealTarget().
 */
public final class NewHideAll_ extends NewHide_
{
    public NewHideAll_(final Context_ ctx, Project_ proj) throws IllegalArgumentException
    {
        super(ctx, proj, NewStatusChange.StatusChangeAction.HIDE_ALL);
    }

    /**
     * Adds all visible revisions of the specified atom to the targetlist. Note
     * that this does not call getRealTarget(), which normally would filter
     * out any hidden atoms.
     */
    @Override
    public final boolean addTarget(TractionId targetId) throws AuthenticationException, EntryOutOfRangeException
    {
        // Runs first so a target from another project or without hide permission throws before
        // anything is added to the target list.
        checkProjectAndPermission(targetId);

        boolean result = false;
        final List<? extends EntryInfo<?,?,?,?,?,?,?>> history;
        history = Engine.meta.getHistory(targetId.getFqid());
        for (EntryInfo<?,?,?,?,?,?,?> version : history)
        {
            // Only visible revisions are added, so the result is false when the history is empty
            // or every revision is already hidden.
            if (version.isVisible() == true)
            {
                targetlist.add(version.getTractionId());
                result = true;
            }
        }
        return result;
    }
}
