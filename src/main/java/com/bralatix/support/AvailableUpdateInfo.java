/*
 * Immutable holder that pairs version details with a description and a changelog URL, all set once
 * in the constructor and only read afterward through the getters.
 */
package com.bralatix.support;

import core.traction.server.checkversion.TractionTeamPageVersionDetails;

/**
 * Stores basic information about an available update available for download.
 */
public final class AvailableUpdateInfo
{
    private final TractionTeamPageVersionDetails details;
    private final String description;
    private final String changeLogUrl;
    
    /**
     * Stores each argument as given, with no checks, so any of the three may be null.
     */
    public AvailableUpdateInfo(TractionTeamPageVersionDetails details, String description, String changeLogUrl)
    {
        this.details = details;
        this.description = description;
        this.changeLogUrl = changeLogUrl;
    }

    public final TractionTeamPageVersionDetails getDetails()
    {
        return this.details;
    }

    public final String getDescription()
    {
        return this.description;
    }

    public final String getChangeLogUrl()
    {
        return this.changeLogUrl;
    }
}
