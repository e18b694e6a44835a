/*
 * Link token that gives its wiki link, project, and whether that project was implied.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Project;

public interface WikiLinkToken extends LinkToken
{
    public Project getProject();
    public boolean isProjectImplied();

    public WikiLink getWikiLink();
}
