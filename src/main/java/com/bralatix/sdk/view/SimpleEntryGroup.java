package com.bralatix.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;

import java.util.Objects;

/**
 * A simple entry group implementation that solely relies on the string constants
 * passed in for its state. This is used for entry groups that depend only on
 * definition/configuration, not state. For example, if we have a grouper that
 * groups by entry type the mapping of type to its group info may be definition
 * static, etc.. For use cases where the entry group may be dynamically
 * generated this class is not suitable.
 */
public final class SimpleEntryGroup implements EntryGroup {

    private final String name;
    private final String heading;
    private final String description;

    public SimpleEntryGroup(String name, String heading) {
        this(name, heading, null);
    }

    public SimpleEntryGroup(String name, String heading, String description) {
        // Name and heading are required. The description may be null.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(heading, "heading");
        this.name = name;
        this.heading = heading;
        this.description = description;
    }

    @Override
    final public String toString() {
        return name + " - " + heading;
    }

    @Override
    public final boolean equals(Object other) {
        // Groups compare by name only. Two groups with the same name but different headings are
        // equal.
        if (!(other instanceof SimpleEntryGroup)) {
            return false;
        }
        // equality is based on the name only
        if (this.name.equals(((SimpleEntryGroup) other).name)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, which also uses only the name.
        return this.name.hashCode();
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getHeading() {
        return this.heading;
    }

    @Override
    public final String getDescription() {
        return this.description;
    }

    @Override
    final public String getUrl(TractionUrlGenerator currentUrlGenerator) {
        // Groups of this class never provide a URL.
        return null;
    }

}
