package com.bralatix.sdk;

import com.bralatix.sdk.iter.LabelIterator;

/**
 * Enumerated type for completion statuses of todos. Currently the only status-bearing entities are
 * {@link Todo} entries.
 */
public enum CompletionStatus {
    /** Currently an open todo. */
    OPEN,
    /** Currently a closed todo. */
    CLOSED,
    /** Todo that currently has both open and closed statuses in a single project. */
    MIXED,
    /** Entry that is not a todo or does not currently have any project-level statuses. */
    NONE;


    /**
     * Gets a high-level status of the states of an entry. This doesn't mean that the entry
     * itself is a Todo type, although that is the most expected application.
     * <p>
     * In particular this means that if a content bucket has both complete and incomplete todos, then it is
     * "mixed" and not "closed" or "open", if it has zero entries it is "none".
     *
     * @param entry Non-null entry instance to determine project todo status of.
     *
     * @return Non-null status
     *
     * @see #fromEntryProjTodoDoneStatus(boolean, boolean)
     */
    public static final CompletionStatus getLabeledStatus(final Entry entry) {
        final Project entryProject = entry.getTractionId().getProject();
        final LabelIterator labels =
            entry.getTitleItem().getLabels().getNormal();

        // Both flags start false. An entry with no applied labels in its project therefore yields
        // NONE.
        boolean hasEntryProjTodo = false, hasEntryProjDone = false;
        while (labels.hasNext()) {
            final Label curLabel = labels.next();
            final Label.Status status = curLabel.getStatus();

            // Only labels that are currently applied count
            if (status == Label.Status.CURRENT
                || status == Label.Status.ADDED
                || status == Label.Status.ADDED_PRESENT
                ) {

                final LabelName currentLabelName = curLabel.getLabelName();
                // This calls equals on the entry's project, so a label name with a null project is
                // treated as a different project and skipped. A null entry project would throw
                // here.
                if (!entryProject.equals(currentLabelName.getProject())) {
                    // Ignore labels from other projects
                    continue;
                }

                // We know this is a label from the given project that is applied, test what kind it is
                if (currentLabelName.isToDo()) {
                    hasEntryProjTodo = true;
                }
                else if (currentLabelName.isDone()) {
                    hasEntryProjDone = true;
                }
            }
        }

        return fromEntryProjTodoDoneStatus(hasEntryProjTodo, hasEntryProjDone);
    }

    /**
     * Returns one of the {@link CompletionStatus} values, usually meant to represent the
     * termination status, if any, of an entry using base logic from the types of labels
     * that are applied to it and where those labels are applied (whether the entry
     * has something meaningful or not).
     * <p>
     * Callers should handle {@link #NONE} as returning some sort of result indicating
     * there's no termination set/quorum, and that may lead to an un-pushed listing, or
     * a listing arbitrarily function on some returned value which may fall under
     * something like an "Incomplete" or "To Do" criterion.
     * <p>
     * Moreover, a return value of {@link #OPEN} may actually imply multiple relationship,
     * like an open hierarchic relationship or a competition where completion is irrelevant but
     * participation is relevant.  {@link #OPEN} and {@link #MIXED} mean this thing may indeed
     * have a terminating relationship, but its nature is not betraye by the form.
     *
     * @param hasEntryProjTodo True if there is a TODO that was added to an entity by its project.
     * @param hasEntryProjDone True if there is a DONE that was added to an entity by its project.
     *
     * @return Non-null status
     */
    public static final CompletionStatus fromEntryProjTodoDoneStatus(
        boolean hasEntryProjTodo, boolean hasEntryProjDone) {
        if (hasEntryProjTodo) {
            if (hasEntryProjDone) {
                // Has planning activity but has a mix of open and closed plan activity
                return MIXED;
            }
            else {
                // Has planning activity but has exclusively incomplete relations this project
                return OPEN;
            }
        }
        else {
            if (hasEntryProjDone) {
                // Has planning activity but has a closed plan activity w/in this project
                return CLOSED;
            }
            else {
                // Has no completion rendering actions
                return NONE;
            }
        }
    }


}
