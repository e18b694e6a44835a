package com.bralatix.sdk.admin;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.PropStore;

/**
 * A batch of project setting changes, applied by the admin operation it extends, which returns a
 * Boolean.
 */
public interface ProjectSettingsChange
 extends AdminOperation<Boolean,SettingsChangeException>
{
    /**
     * @return The project for which this change was constructed.
     */
    Project getProject();

    /**
     * Sets active or archived.
     */
    void setActive(boolean active);

    /**
     * @return true, iff setName is supported.
     */
    boolean supportsRename();

    /**
     * @param newProjectName The new project name.
     * @throws UnsupportedOperationException If renaming isn't allowed; see
     *  supportsRename
     */
    void setName(String newProjectName)
     throws UnsupportedOperationException, IllegalArgumentException
    ;

    /**
     * Enables moderation for the project.
     */
    void enableModeration();

    /**
     * The property store for modifying project properties.
     */
    PropStore getPropStore();
}
