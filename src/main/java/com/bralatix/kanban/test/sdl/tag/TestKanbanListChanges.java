package com.bralatix.kanban.test.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.kanban.list.KanbanListTestUtil;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.list.ListChanges;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Set;

/**
 * <p>
 * Computes the changes that the specified <i>current</i>, <i>add</i> and <i>remove</i>
 * attributes would make to the kanban list types (start column, NOB column, swimlane
 * column and default swimlane column).
 * </p><p>
 * If the label names can be parsed, this tag sets the variables
 * {@code kanban.test.listchanges.addedto} and {@code kanban.test.listchanges.removedfrom}
 * at the current scope and returns {@code true}.
 * </p>
 * 
 */
public class TestKanbanListChanges extends BooleanScopeTag {
    public TestKanbanListChanges(Configuration config) {
        super(config);
    }

    /** The name of the attribute for labels to be added. */
    private static final String ATTR_ADD_LABEL_NAMES = "add";
    /** The name of the attribute for labels to be removed. */
    private static final String ATTR_REMOVE_LABEL_NAMES = "remove";

    /**
     * Returns false, leaving both variables unset, when any attribute fails to parse, so templates
     * can branch on the result.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        ListChanges changes = getListChanges(scope);
        if (changes == null) {
            // We already logged and bailed
            return false;
        } else {
            scope.setVariable("kanban.test.listchanges.addedto", changes.getAddedTo());
            scope.setVariable("kanban.test.listchanges.removedfrom", changes.getRemovedFrom());
            return true;
        }
    }

    /**
     * Returns null only when label parsing fails, which isTrue depends on. All three sets must
     * parse before anything is computed.
     */
    private final ListChanges getListChanges(Scope scope) {
        final Set<LabelName> current, added, removed;
        try {
            current = getCurrentLabelNames(scope);
            added = getLabelNamesAdded(scope);
            removed = getLabelNamesRemoved(scope);
        } catch (UnrecognizedLabelException e) {
            Debug.logWarning(Debug.test, e, "Failed to parse label names for test");
            return null;
        }

        // The label names after the change: (current - removed) + added
        final Set<LabelName> newCurrent =
                ImmutableSet.copyOf(Sets.union(added, Sets.difference(current, removed)));
        // Merges the results of all four kanban list types into one change set. Each type sees the
        // same post-change labels, so for example current {a,b}, remove {b} and add {c} give
        // {a,c}.
        return ListChanges.getCombinedInstance(Arrays.asList(
                KanbanListTestUtil.getStartColumnListChanges(scope.getContext(), newCurrent, added, removed),
                KanbanListTestUtil.getNOBColumnListChanges(scope.getContext(), newCurrent, added, removed),
                KanbanListTestUtil.getSwimlaneColumnListChanges(scope.getContext(), newCurrent, added, removed),
                KanbanListTestUtil.getDefaultSwimlaneColumnListChanges(scope.getContext(), newCurrent, added, removed)));
    }

    /**
     * Reuses the "current" attribute name from the label-changes tag, so both tags read it the
     * same way. Names are resolved against the request's only project.
     */
    private final Set<LabelName> getCurrentLabelNames(Scope scope)
            throws UnrecognizedLabelException {
        return ImmutableSet.copyOf(scope.getContext().getRapidSelector().parseLabelNames(
                getAttributeValue(TestKanbanListLabelChanges.ATTR_CURRENT_LABEL_NAMES, scope),
                scope.getCurrentJournalRequest().getOnlyProject()));
    }

    private final Set<LabelName> getLabelNamesAdded(Scope scope)
            throws UnrecognizedLabelException {
        return ImmutableSet.copyOf(scope.getContext().getRapidSelector().parseLabelNames(
                getAttributeValue(ATTR_ADD_LABEL_NAMES, scope),
                scope.getCurrentJournalRequest().getOnlyProject()));
    }

    private final Set<LabelName> getLabelNamesRemoved(Scope scope)
            throws UnrecognizedLabelException {
        return ImmutableSet.copyOf(scope.getContext().getRapidSelector().parseLabelNames(
                getAttributeValue(ATTR_REMOVE_LABEL_NAMES, scope),
                scope.getCurrentJournalRequest().getOnlyProject()));
    }
}
