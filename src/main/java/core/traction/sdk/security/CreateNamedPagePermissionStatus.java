/*
 * Lists the outcomes of a named-page creation check and maps each denied one to a thrown
 * exception; isAllowed is true only for ALLOWED.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.SecurityExceptionUtil;

public enum CreateNamedPagePermissionStatus {

    ALLOWED (),
    NO_MANAGE_PAGE_NAME_PERMISSION_IN_PROJECT (),
    NAME_NOT_AVAILABLE (),
    READ_ONLY_PROJECT (),
    INACTIVE_PROJECT (),
    ;

    public final boolean isAllowed() {

        return this == ALLOWED;
    }

    /**
     * Throws for each denied value and returns normally for ALLOWED, which falls to the default
     * branch. The name's project is read once up front and shared by all the cases.
     */
    public final void throwException(
        final User user,
        final PageName pageName)
        throws
            AuthenticationException,
            NamingCollisionException,
            MessageException {

        final Project nameProject = pageName.getProject();

        switch(this) {

            case NO_MANAGE_PAGE_NAME_PERMISSION_IN_PROJECT :

                // Reports only the user, not which project or name was refused.
                throw SecurityExceptionUtil.operationNotPermittedException(
                    user);

            case NAME_NOT_AVAILABLE :

                // A null project means the name is global, so the message omits a project.
                // Otherwise it shows the project's display name followed by the current name.
                if (nameProject == null) {
                    throw new NamingCollisionException(
                        i18n
                            .core(
                                "editentry_name_already_exists_add_global",
                                new String[] {
                                pageName.getCurrentName()}));
                }

                throw new NamingCollisionException(
                    i18n
                        .core(
                        "editentry_name_already_exists_add_project",
                        new String[] {
                        nameProject.getDisplayName(),
                        pageName.getCurrentName()}));

            case READ_ONLY_PROJECT :

                throw SecurityExceptionUtil
                    .genericTargetReadOnlyException(
                    nameProject);

            // getStatus returns INACTIVE_PROJECT only when the project is non-null, so nameProject
            // is set whenever this case is reached from there.
            case INACTIVE_PROJECT :

                throw SecurityExceptionUtil
                    .genericTargetInactiveException(
                    nameProject);

            default:
                break;
        }
    }
}
