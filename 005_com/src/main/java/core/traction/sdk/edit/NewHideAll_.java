package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewStatusChange;

import core.traction.Engine;
import core.traction.journal.EntryInfo;

import java.util.List;

/**
 * NewHide class that hides each version of a target entry.
 **/
public final class NewHideAll_ extends NewHide_ {


    /**
     * Constructor for NewHideAll_.
     *
     * @param ctx The current context.
     * @param user The user doing the hiding.
     * @param proj The Project most closely associated with the hiding.
     */
    public NewHideAll_(Context ctx, User user, Project proj)
        throws IllegalArgumentException {


        super(ctx, user, proj, NewStatusChange.StatusChangeAction.HIDE_ALL);
    }


    /**
     * Adds every visible version of the target entry to this hide.
     *
     * @param target The id of the entry to hide.
     * @return true if at least one visible version was added.
     */
    @Override
    public final boolean addTarget(TractionId target)
        throws AuthenticationException, EntryOutOfRangeException {

            // The project and permission check covers the target before any of its versions are
            // added.
            checkProjectAndPermission(target);

            boolean hasAtLeastOneVisibleVersion = false;
            // Walks the target's whole history. Versions that are not visible are skipped, so
            // hiding the same target twice adds nothing new the second time.
            List<? extends EntryInfo<?,?,?,?,?,?,?>> history = Engine.meta.getHistory(target.getFqid());
            for (EntryInfo<?,?,?,?,?,?,?> version : history) {
                if (version.isVisible()) {
                    targetlist.add(version.getTractionId());
                    hasAtLeastOneVisibleVersion = true;
                }
            }

            // Returns false when the target has no visible version. In that case the list is left
            // unchanged.
            return hasAtLeastOneVisibleVersion;
        }
}
