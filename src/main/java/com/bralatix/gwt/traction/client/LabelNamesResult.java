/*
 * Carries label names together with project permissions as one RPC-serializable result.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class LabelNamesResult implements IsSerializable
{
    public ArrayList<LabelName> labelNames;
    public Permissions<Permission> projectPermissions;

    public LabelNamesResult()
    {}

    public LabelNamesResult(ArrayList<LabelName> labelNames, String projectPermissions)
    {
        this.labelNames = labelNames;
        // The permissions come in as a string and are kept only inside the Permissions object
        // built from it.
        this.projectPermissions = new Permissions<Permission>(projectPermissions);
    }
    
    public ArrayList<LabelName> getLabelNames()
    {
        return labelNames;
    }
    
    public Permissions<Permission> getProjectPermissions()
    {
        return projectPermissions;
    }
}
