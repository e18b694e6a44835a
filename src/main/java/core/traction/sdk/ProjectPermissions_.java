/*
 * Answers one requesting user's permission questions about a single project by passing the held
 * project to the matching check on that user's security manager. This class caches nothing, so
 * each answer reflects the manager's state at the time of the call. Equality and hashing depend on
 * the project and on the user the manager reports, not on the manager object itself.
 */
package core.traction.sdk;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;

import core.traction.journal.atom.Project_;

import java.util.Objects;

/**
 * {@link ProjectPermissions} implementation
 * backed by a {@link Project_} and the requesting user's {@link TractionSecurityManager}
 */
public final class ProjectPermissions_ implements ProjectPermissions {
    private final Project_ project;
    /**
     * Supplies the requesting user for equals and hashCode and answers every permission check
     * below.
     */
    private final TractionSecurityManager security;

    /**
     * Class constructor for the input {@link Project_}
     * and the requesting user's {@link TractionSecurityManager}
     * @param project the target {@link Project_}
     * @param security requesting user's {@link TractionSecurityManager}
     */
    public ProjectPermissions_(Project_ project, TractionSecurityManager security) {
        this.project = project;
        this.security = security;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ProjectPermissions_ otherPerms)) return false;
        if (!Objects.equals(this.project, otherPerms.project)) return false;
        // Compares users rather than security managers, so two instances built from different
        // managers for the same user and project are equal.
        if (!Objects.equals(this.getRequestingUser(), otherPerms.getRequestingUser())) return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Project getTargetProject() {
        return project;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final User getRequestingUser() {
        // Read from the manager on every call rather than stored, so equals and hashCode see
        // whatever user the manager reports at that moment.
        return security.getUser();
    }

    /**
     * {@inheritDoc}
     * @see #getTargetProject()
     * @see #getRequestingUser        
     */
    @Override
    public final int hashCode() {
        // Hashes the same two values that equals compares, which keeps equal instances on equal
        // hash codes.
        return Objects.hash(project, security.getUser());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canReadOwn() {
        // Like each can-method that follows, this makes a single check call on the held project
        // and returns its answer unchanged, without combining it with other checks.
        return security.checkReadOwnQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canRead() {
        return security.checkReadQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canPostComment() {
        return security.checkPostCommentQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canAuthor() {
        return security.checkAuthorQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canEdit() {
        return security.checkEditQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canReclassify() {
        return security.checkReclassifyQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canAdminister() {
        return security.checkAdminQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canEraseOwn() {
        return security.checkEraseOwnQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canErase() {
        return security.checkEraseQ(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canCreateNewLabels() {
        return security.checkCreateNewLabelsQ(project);
    }
}
