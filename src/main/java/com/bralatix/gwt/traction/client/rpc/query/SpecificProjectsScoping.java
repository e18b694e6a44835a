/*
 * Project scoping that names the exact projects to search; the set is stored as given and may be
 * null or empty.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Project;

import java.util.HashSet;

@SuppressWarnings( { "JavaDoc" } )
public final class SpecificProjectsScoping extends ProjectScoping {

    public HashSet<Project> projects;

    public SpecificProjectsScoping() {
    }

    public SpecificProjectsScoping( HashSet<Project> projects ) {
        this.projects = projects;
    }

}
