package com.bralatix.sdk.view;

import com.bralatix.sdk.Project;

import java.util.Comparator;

public interface ProjectCount {

    /**
     * Counts compare as longs, so large values cannot overflow as a subtraction would.
     */
    Comparator<ProjectCount> ASCENDING_COUNT_COMPARATOR = Comparator.comparingLong(ProjectCount::getCount);

    Comparator<ProjectCount> DESCENDING_COUNT_COMPARATOR = ASCENDING_COUNT_COMPARATOR.reversed();

    /**
     * Relies on Project being Comparable; the ordering is whatever Project.compareTo defines.
     */
    Comparator<ProjectCount> ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME = Comparator.comparing(ProjectCount::getProject);

    /**
     * Highest count first; ties are broken by project in ascending order.
     */
    Comparator<ProjectCount> DEFAULT_COMPARATOR = DESCENDING_COUNT_COMPARATOR.thenComparing(ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME);

    public Project getProject();

    public long getCount();

    /**
     * Gets a count with a value relative to the show/hide thresholds for project activity.
     * A positive value indicates a higher than desired count is present; a negative value indicates a lower than desired count is present; a value of zero
     * indicates that the count is within the acceptable range.
     *
     * @return either 1, 0, or -1, where 0 represents an acceptable count, -1 represents too few, and 1 represents too many.
     */
    public int getRelativeCount();

}
