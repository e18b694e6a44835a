package com.bralatix.soap.client;

/**
 * A named group of labels of a project, as returned within ProjectLabels.
 */
public class LabelGroup {

    private String name;
    private String[] labels;

    /** Creates a new instance of LabelGroup */
    public LabelGroup() {
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(final String[] labels) {
        this.labels = labels;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("  ");
        ret.append(name);
        ret.append(" Label Group:");
        if (labels != null) {
            for (String ln : labels) {
                ret.append(' ');
                ret.append(ln);
            }
        }
        return ret.toString();
    }
}
