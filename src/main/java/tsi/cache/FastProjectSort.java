/*
 * Sorts projects by case-insensitive display name without comparing names each time. A lazily
 * built, shared instance stores each project's rank in name order, indexed by project ID. Both
 * entry points compare projects by that rank, or place them directly by it. getInstance builds the
 * table under the class lock on first use, and expire discards it and rebuilds it at once, so
 * calls made after expire see the new order. The table assumes project IDs run from 0 to one less
 * than the number of projects.
 */
package tsi.cache;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

public final class FastProjectSort
{
    /**
     * Shared ordering table; it is only replaced inside the synchronized expire and getInstance.
     */
    private static FastProjectSort instance;
    
    public static final synchronized void expire()
    {
        instance = null;
        getInstance(); // Rebuild the sort ordering right away.
    }
    private static final synchronized FastProjectSort getInstance()
    {
        if (instance == null)
        {
            instance = createInstance();
        }
        return instance;
    }
    private static final FastProjectSort createInstance()
    {
        // The list is sorted in place, then sortedIndices maps each ID to its rank; e.g. IDs 0, 1,
        // 2 named "b", "C", "a" sort as a, b, C and give ranks 1, 2, 0.
        List<? extends Project_> pjs = Engine.atoms.getProjects();
        pjs.sort(HasBasicProperties.DISPLAY_NAME_CASE_INSENSITIVE_ORDER);
        
        int numProjects = pjs.size();
        int[] sortedIndices = new int[numProjects];
        for (int i=0; i<numProjects; i++)
        {
            sortedIndices[pjs.get(i).getId()] = i;
        }
        return new FastProjectSort(numProjects, sortedIndices);
    }
    
    public static final SortedSet<Project> getSortedSet(Collection<? extends Project> unsorted)
    {
        if (unsorted == null) return Collections.emptySortedSet();
        return getInstance().getSortedSetImpl(unsorted);
    }
    public static final void sort(Project[] unsorted)
    {
        if (ArrayUtils.isNotEmpty(unsorted)) getInstance().sortImpl(unsorted);
    }
    
    private final Comparator<Project> sortedIndicesComparator = new Comparator<Project>() {
        @Override public final int compare(Project o1, Project o2)
        {
            // Ranks lie between 0 and numProjects-1, so this subtraction cannot overflow.
            return sortedIndices[o1.getId()] - sortedIndices[o2.getId()];
        }
    };
    
    private final int numProjects;
    private final int[] sortedIndices;
    
    private FastProjectSort(int numProjects, int[] sortedIndices)
    {
        this.numProjects = numProjects;
        this.sortedIndices = sortedIndices;
    }
    private final SortedSet<Project> getSortedSetImpl(Collection<? extends Project> projects)
    {
        try
        {
            // Projects with equal IDs compare as equal, so the set keeps only one of them; any
            // runtime failure while adding, such as a null element, is rethrown as
            // IllegalArgumentException.
            TreeSet<Project> sorted = new TreeSet<>(sortedIndicesComparator);
            sorted.addAll(projects);
            return sorted;
        } catch (RuntimeException e)
        {
            throw new IllegalArgumentException("Invalid projects collection.", e);
        }
    }
    /**
     * With 100 projects, arrays of 26 or more take the slot path, and arrays of 25 or fewer use
     * Arrays.sort with the rank comparator.
     */
    private final void sortImpl(Project[] unsorted)
    {
        // For larger arrays, place each project directly at its sorted slot instead of comparing.
        if (unsorted.length * 4 > numProjects)
        {
            Project[] sorted = new Project[numProjects];
            int[] counts = new int[numProjects];
            for (Project project : unsorted)
            {
                // Two projects with the same ID land in the same slot, which counts them both.
                sorted[sortedIndices[project.getId()]] = project;
                counts[sortedIndices[project.getId()]]++;
            }
            // Walks the slots in rank order and writes each occupied slot back counts[i] times, so
            // the array is refilled to its full length.
            for (int ind=0, i=0; i<numProjects; i++)
            {
                for (int c=0; c<counts[i]; c++)
                {
                    unsorted[ind++] = sorted[i];
                }
            }
        }
        else Arrays.sort(unsorted, sortedIndicesComparator);
    }
}
