/*
 * Boolean tag that tests whether the requesting user belongs to the group named by a setting
 * value. The journal_prop_name configuration property wins when it is present. Otherwise
 * project_prop_name is checked against the current project, or the journal request's project when
 * there is no current project. With neither property set, the tag logs a message and yields false.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;

import tsi.sdk.settings.GroupSelect;

/**
 * SDL Tag to check if the requesting user is part of a group.
 *
 */
public final class RequestingUserPrincipalIsMember
    extends BooleanTag
{

    public RequestingUserPrincipalIsMember(Configuration config)
    {
        super(config);
    }

    /**
     * The 'value' of the tag.
     */
    public final boolean isTrue(final Scope scope)
    {
        // The configuration is read again on each evaluation, not cached in a field.
        final String journalPropName = SimpleProperties.loadString(this.getConfiguration(),
                                                                            "journal_prop_name", null);
        boolean rval;
        if (journalPropName != null)
        {
            rval = GroupSelect.userIsMemberOfJournalSettingValueGroup(scope.getContext(),
                                                                                          journalPropName);
        }
        else
        {
            final String projectPropName = SimpleProperties.
                                           loadString(this.getConfiguration(), "project_prop_name", null);
            if (projectPropName != null)
            {
                // Falls back to the project of the current journal request when the scope has no
                // current project.
                Project proj = scope.getCurrentProject();

                if (proj == null)
                {
                    proj = scope.getCurrentJournalRequest().getProject();
                }

                // The project must be a Project_ for this cast to succeed.
                rval = GroupSelect.userIsMemberOfProjectSettingValueGroup(scope.getContext(),
                                                                                              (Project_) proj,
                                                                                              projectPropName);
            }
            else
            {
                // A tag that sets neither property is only reported on the SDL debug channel, and
                // evaluation continues with false.
                Debug.sdl.print(this.getName() + " tag does not specify either the journal_prop_name or "
                      + "project_prop_name property."
                     );
                rval = false;
            }
        }
        return rval;
    }

}
