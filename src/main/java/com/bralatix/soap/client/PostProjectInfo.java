package com.bralatix.soap.client;

/**
 * Information about a project that a user can post to.
 *
 */
public class PostProjectInfo {

    /**
     * The no-argument constructor leaves every reference null, and toString needs name, modInfo,
     * namingInfo and labels all set.
     */
    private ProjectName name;
    private ModerationInfo modInfo;
    private NamingInfo namingInfo;
    private ProjectLabels labels;
    private boolean canAttach;



    /**
     * Create new project info
     */
    public PostProjectInfo() {

    }

    /**
     * Create a new project with the given information
     * @param name the project name
     * @param modInfo the moderation info
     * @param namingInfo the naming info
     * @param labels the labels
     * @param canAttach true if the user can attach files
     */
    public PostProjectInfo(final ProjectName name,
            final ModerationInfo modInfo, final NamingInfo namingInfo,
            final ProjectLabels labels, final boolean canAttach) {

        // Parts are stored by reference, so changes made elsewhere to the moderation, naming or
        // label objects show here.
        this.name = name;
        this.modInfo = modInfo;
        this.labels = labels;
        this.namingInfo = namingInfo;
        this.canAttach = canAttach;
    }

    /**
     * Sets the project name.
     * @param name the name
     */
    public void setProjectName(final ProjectName name) {
        this.name = name;
    }

    /**
     * Gets the project name.
     * @return the name
     */
    public ProjectName getProjectName() {
        return name;
    }

    /**
     * Sets the project name as the server's bean also sends it, as "name"
     * (StandardTractionServices.PostProjectInfo).
     * @param name the name
     */
    public void setName(final ProjectName name) {
        this.name = name;
    }

    /**
     * Sets the moderation information.
     * @param modInfo the information
     */
    public void setModInfo(final ModerationInfo modInfo) {
        this.modInfo = modInfo;
    }

    /**
     * Gets moderation information.
     * @return the information
     */
    public ModerationInfo getModInfo() {
        return modInfo;
    }

    /**
     * Sets the naming information.
     * @param namingInfo the information
     */
    public void setNamingInfo(final NamingInfo namingInfo) {
        this.namingInfo = namingInfo;
    }

    /**
     * Gets the naming information.
     * @return the information
     */
    public NamingInfo getNamingInfo() {
        return namingInfo;
    }

    /**
     * Sets the labels.
     * @param labels the labels
     */
    public void setLabels(final ProjectLabels labels) {
        this.labels = labels;
    }

    /**
     * Gets the labels.
     * @return the labels
     */
    public ProjectLabels getLabels() {
        return labels;
    }

    /**
     * Sets the flag indicating if the user can post attached files.
     * @param canAttach the flag
     */
    public void setCanAttach(final boolean canAttach) {
        this.canAttach = canAttach;
    }

    /**
     * Gets the flag indicating if the user can post attached files.
     * @return the flag
     */
    public boolean getCanAttach() {
        return canAttach;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // A null name, modInfo, namingInfo or labels throws NullPointerException here; there is no
        // fallback text.
        ret.append(name.toString());
        ret.append('\n');
        ret.append(modInfo.toString());
        ret.append('\n');
        ret.append(namingInfo.toString());
        ret.append('\n');
        // No newline is added after the labels because ProjectLabels.toString already ends each
        // group with one.
        ret.append(labels.toString());
        ret.append("  Can Attach: ");
        ret.append(canAttach ? "yes" : "no");

        return ret.toString();
    }
}
