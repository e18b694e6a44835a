package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;

/**
 * Admin operation that deletes a project and returns no result value.
 */
public interface ProjectDeletion
 extends AdminOperation<Void,ProjectDeletionException>
{
    /**
     * Start project deletion.
     * @throws AuthenticationException If user not authorized
     * @throws ProjectDeletionException Failed to start project deletion for some reason.
     */
    Void submit()
     throws ProjectDeletionException, AuthenticationException;
}
