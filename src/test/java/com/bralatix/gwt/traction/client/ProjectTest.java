package com.bralatix.gwt.traction.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The GWT client's project (a GWT-RPC type, in hash sets such as the query scoping's projects), through the class
 * itself: projects that equals matches hash alike.
 */
class ProjectTest {

    /** A project with its id and the same project as an item id names it (TractionId's project: the name only). */
    @Test
    void projectWithIdAndSameNamedProjectHashAlike() {
        Project withId = new Project(5, "Demo");
        Project named = new Project("Demo");
        assertEquals(withId, named);
        assertEquals(withId.hashCode(), named.hashCode());
        Set<Project> projects = new HashSet<>(Set.of(withId));
        assertTrue(projects.contains(named));
        // Two projects of one id, one of them without its name (Project.fromIdDisplayName), stay alike too.
        assertEquals(withId.hashCode(), Project.fromIdDisplayName(5, "Demo space").hashCode());
    }
}
