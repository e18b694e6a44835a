package test;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tsi.cache.FastProjectSort;

/**
 * Compares the speed of Arrays.sort against tsi.cache.FastProjectSort.sort in sorting an array of Projects.
 **/
public final class TestProjectSorts extends TractionView {
    public TestProjectSorts(ViewAssembly assembly) {
        super(assembly);
    }

	/** Case-insensitive comparator on the projects' display names **/
	private static final Comparator<Project> CASE_INSENSITIVE_DISPLAY_NAME_ORDER = new Comparator<Project>() {
		@Override
		public final int compare(Project o1, Project o2) {
			// Throws a NullPointerException if either project has a null display name.
			return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
		}
	};

	/* The number of times to run each sorting technique... */
	private static final int RUN_COUNT = 10000;
	
	public final void generate() throws IOException {
		/* Create a list of all the projects... */
		final List<? extends Project_> projList = Engine.atoms.getProjects();
		
		/* Starts out empty; holds the result of the most recent sort. */
		Project_[] projs = new Project_[0];

		final PrintWriter out = context.getWriter();
		out.println("<html>");
		out.println("<head><title>Test Different Project Sorting Algorithms</title></head>");
		out.println("<body>");
		
		out.println("<h1>Arrays.sort vs. FastProjectSort.sort: " + RUN_COUNT + " iterations on " + projList.size() + " projects</h1>");
		
		/* First with Arrays.sort... */
		out.println("<h2>Arrays.sort...</h2>");
		// Flushing before the timed loop sends the heading out first, so the output buffer is not
		// filled during the measurement.
		out.flush();
		// The timing includes the shuffle and the list-to-array copy on every pass, so the printed
		// durations measure those costs along with the sort.
		long start = System.currentTimeMillis();
		// The loop starts at 1, so each technique runs RUN_COUNT - 1 times; with RUN_COUNT of
		// 10000 that is 9999 sorts, not the number printed in the heading.
		for (int i = 1; i < RUN_COUNT; i++) {
			/* Shuffle the list so the order of projects is different each time... */
			Collections.shuffle(projList);

			/* Convert the list to an array and sort it, keeping the sorted array for output afterwards. */
			projs = projList.toArray(new Project_[projList.size()]);
			Arrays.sort(projs, CASE_INSENSITIVE_DISPLAY_NAME_ORDER);
		}
		long end = System.currentTimeMillis();
		out.println("<p>" + DurationFormats.getFormattedDuration(end - start) + "</p>");
		
		out.println("<ul>");
		// If the loop body never runs, projs is still the empty array from above and the list
		// prints no items.
		for (Project p : projs) {
			out.println("<li>" + p.getDisplayName() + "</li>");
		}
		out.println("</ul>");

		out.println("<h2>FastProjectSort.sort...</h2>");

		/* Now do this with FastProjectSort... */
		start = System.currentTimeMillis();
		// Runs the same count and the same shuffle-and-copy steps as the first loop, so the two
		// durations differ only in the sort call.
		for (int i = 1; i < RUN_COUNT; i++) {
			/* Shuffle the list so the order of projects is different each time... */
			Collections.shuffle(projList);

			/* Convert the list to an array and sort it, keeping the sorted array for output afterwards. */
			projs = projList.toArray(new Project_[projList.size()]);
			
			FastProjectSort.sort(projs);
		}
		end = System.currentTimeMillis();
		out.println("<p>FastProjectSort " + DurationFormats.getFormattedDuration(end - start) + "</p>");

		out.println("<ul>");
		for (Project p : projs) {
			out.println("<li>" + p.getDisplayName() + "</li>");
		}
		out.println("</ul>");

		out.println("</body>");
		out.println("</html>");
		out.flush();
	}

	public final int getVolumeIndex() {
		return 0;
	}
}
