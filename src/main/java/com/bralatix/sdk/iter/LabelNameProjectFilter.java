/*
 * Accepts a label name only when its project is in a given collection of projects; the skip
 * factories negate that test to reject those projects instead.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

public final class LabelNameProjectFilter implements Predicate<LabelName> {

    public static final Predicate<LabelName> onlyThese(final Collection<? extends Project> projects) { return new LabelNameProjectFilter(projects); }
    public static final Predicate<LabelName> onlyThis(final Project project) { return onlyThese(Collections.singleton(project)); }
    
    /**
     * negate keeps the same collection and flips each answer.
     */
    public static final Predicate<LabelName> skipThese(final Collection<? extends Project> projects) { return onlyThese(projects).negate(); }
    public static final Predicate<LabelName> skipFromThisProjects(final Project project) { return onlyThis(project).negate(); }

    private final Collection<? extends Project> projects;

    /**
     * The collection is kept as passed, not copied, so later changes to it change what test
     * accepts.
     */
    private LabelNameProjectFilter(final Collection<? extends Project> projects) { this.projects = projects; }
    
    public final boolean test(final LabelName ln) {
        // Membership uses the collection's contains, so it follows that collection's equality
        // rules.
        if (projects.contains(ln.getProject())) return true;
        return false;
    }
}
