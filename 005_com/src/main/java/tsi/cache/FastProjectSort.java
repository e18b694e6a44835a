package tsi.cache;

import com.bralatix.sdk.Project;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts projects into case-insensitive display-name order using a rank table built once from all
 * projects, so later sorts compare integers rather than strings.
 */
public final class FastProjectSort
{
    private final static Comparator<Project> CASE_INSENSITIVE_DISPLAY_NAME_ORDER = new Comparator<Project>()
    {
      @Override
        public final int compare(Project o1, Project o2) {
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }
    };
    private static FastProjectSort instance;

    private final int numProjects;
    private final int[] sortedIndices;

    /**
     * Discards the current sort order and rebuilds it from the current projects.
     */
    public static final synchronized void expire() {
	// GC will clean up the old one

	instance = null;
	// Rebuilds at once while still holding the class lock, so the next sort does not pay for the
	// rebuild.
	getInstance();
    }

    /**
     * Synchronized so concurrent callers build at most one instance between expirations.
     */
    private static final synchronized FastProjectSort getInstance() {
	if (instance == null) {
	    instance = createInstance();
	}

	return(instance);
    }

    private static final FastProjectSort createInstance() {
	// The list returned by the engine is sorted in place.
	List<? extends Project_> pjs = Engine.atoms.getProjects();

	Collections.sort(pjs, CASE_INSENSITIVE_DISPLAY_NAME_ORDER);

	int numProjects = pjs.size();
	int[] sortedIndices = new int[numProjects];

	for (int i = 0; (i < numProjects); ++i) {
	    // Project ids must run from 0 to numProjects-1. Each id's slot receives that project's
	    // rank in name order. Example: C(id 0), A(id 1), B(id 2) give sortedIndices {2, 0, 1}.
	    sortedIndices[pjs.get(i).getId()] = i;
	}

	return(new FastProjectSort(numProjects, sortedIndices));
    }

    public static final void sort(Project[] unsorted) {
	getInstance().sort_(unsorted);
    }

    /**
     * A {@link Comparator} that uses {@link #sortedIndices} to order the {@link Project}s.
     */
    private final Comparator<Project> sortedIndicesComparator = new Comparator<Project>() {
      @Override
	public final int compare(Project o1, Project o2) {
	    // A lower rank sorts first.
	    return(sortedIndices[o1.getId()] - sortedIndices[o2.getId()]);
	}
    };

    /**
     * Get an instance initialized with the data we will need.  Note the parameters will not be copied.  It is the caller's
     * responsibility to make sure that the parameters don't change on them.
     *
     * @param sortedIndices an int array whose index is the project id and whose value is the index of that project in some canonical
     * alphabetically sorted order.
     *
     */
    private FastProjectSort(int numProjects, int[] sortedIndices) {
        this.numProjects = numProjects;
	this.sortedIndices = sortedIndices;
    }

    /**
     * Sort the given array.
     *
     * @param unsorted the array to sort.
     */
    private final void sort_(Project[] unsorted) {

	/* Use our linear-time sort if the array is large relative to the number of projects */

	if ((unsorted.length * 4) > numProjects) {
	    // Bucket sort by rank: each project lands in its rank slot, then the non-null slots are
	    // packed back into the array. With 100 projects, 30 elements (120 > 100) use this path and
	    // 20 elements use Arrays.sort. The same project given twice is counted twice in its slot.
	    Project[] sorted = new Project[numProjects];
	    int[] counts = new int[numProjects];

	    for (int i = 0; (i < unsorted.length); ++i) {
		sorted[sortedIndices[unsorted[i].getId()]] = unsorted[i];
		++counts[sortedIndices[unsorted[i].getId()]];
	    }

	  // The next free position in the caller's array.
	  int ind = 0;
	    for (int i = 0; (i < numProjects); ++i) {
		for (int c = 0; (c < counts[i]); ++c) {
		    unsorted[ind++] = sorted[i];
		}
	    }
	} else {
	    // For small arrays, an O(k log k) comparison sort is cheaper than scanning all numProjects
	    // slots.
	    Arrays.sort(unsorted, sortedIndicesComparator);
	}
    }
}
