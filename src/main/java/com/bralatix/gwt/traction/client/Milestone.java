/*
 * Entry details for a milestone. The full constructor passes the fixed type milestone to the base
 * class and stores a due date, while the goal is attached separately through setGoal.
 */
package com.bralatix.gwt.traction.client;

import java.util.Date;

/**
 * A milestone entry with a due date and a link to its goal.
 */
public final class Milestone extends EntryDetails
{
    public Milestone()
    {
        super();
    }

    public Milestone(TractionId id_, String titleText, User author, Date date, int status,
                     DateTimeValue dueDateTime)
    {
        super(id_, titleText, author, date, status, "milestone");

        this.dueDateTime = dueDateTime;
    }

    public Milestone(TractionId id_)
    {
        // Only the id is set; the due date and goal stay null.
        super(id_);
    }

    public DateTimeValue getDueDateTime()
    {
        return dueDateTime;
    }

    public Goal getGoal()
    {
        return goal;
    }

    public void setGoal(Goal goal)
    {
        this.goal = goal;
    }

    private DateTimeValue dueDateTime;

    private Goal goal;
}
