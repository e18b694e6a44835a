package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;

public class ProjectSearch extends SimpleSuggestBox<Project, ProjectOracle> {

    /**
     * A factory method which ensures creation of widgets via this class instead of any direct subclasses.
     *
     * @return An instance configured with default options and a default oracle (access permission required).
     */
    public static ProjectSearch createDefaultInstance() {
        // The default oracle requires access permission.
        return createWithDefaultOptions(new ProjectOracle());
    }

    /**
     * A factory method which ensures creation of widgets via this class instead of any direct subclasses.
     *
     * @param oracle The oracle to use.
     * @return An instance configured with default options.
     */
    public static ProjectSearch createWithDefaultOptions(ProjectOracle oracle) {
        return createInstance(oracle, SimpleSuggestBoxFactory.getOptionsForProjectSearch(null));
    }

    /**
     * A factory method which ensures creation of widgets via this class instead of any direct subclasses.
     *
     * @param oracle The oracle to use. Null will create a default oracle.
     * @param options Options to use. Null will create default options.
     * @return A new instance.
     */
    public static ProjectSearch createInstance(ProjectOracle oracle, SimpleSuggestBoxOptions options) {
        return new ProjectSearch(oracle, options);
    }

    /**
     * Null arguments fall back to a default oracle and default options, so the oracle field is
     * never null.
     */
    private ProjectSearch(ProjectOracle oracle, SimpleSuggestBoxOptions options) {
        super(
            oracle == null ? new ProjectOracle() : oracle,
            options == null ? SimpleSuggestBoxFactory.getOptionsForProjectSearch(null) : options
        );
    }

    /**
     * Applies to searches run after this call; existing suggestions are not refreshed.
     */
    public void setRequiredPermission(Permission perm) {
        oracle.setPermission(perm);
    }
}
