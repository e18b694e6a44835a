package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ChunkNavigation;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a "ChunkPages" loop.
 * <p/>
 * For each page in the current view (based on matching the Chunk navigation
 * specification), set the following loop variables that can then be accessed
 * by the loop's subtags:
 * <ul>
 * <li>chunk.page.current - true if the page matches the current page</li>
 * <li>chunk.page.number - the number of this page</li>
 * <li>chunk.page.start - the starting result number for this page</li>
 * <li>chunk.page.end - the ending result number for this page</li>
 * <li>chunk.page.url - the URL to link to this page</li>
 * </ul>
 */
public class ChunkPages extends LoopTag {
	public ChunkPages(Configuration config) {
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		try {

			ChunkNavigation chunknav = (ChunkNavigation) scope
					.getVariable("chunk.navigation");

			// check defined first
			if (chunknav != null) {
				TractionUrl pagebase = chunknav.createPageBaseURL(scope
						.getCurrentUrlGenerator().getUrl(scope.getContext()));
				int numpages = chunknav.getNumChunks();
				int curpage = chunknav.getCurrentChunk();
				int chunksize = chunknav.getChunkSize();

				Scope s = scope.create(this);

				int max = getMaxAttribute(scope);
				int loopcounter = 0;

				// Page numbers are 1-based; a skip of N starts the loop at page N+1. If there are
				// zero chunks, the body never runs and only the none-handling applies.
				for (int i = getSkipAttribute(scope) + 1; i <= numpages; i++) {

					// The second argument tells the loop helper whether another page follows this
					// one.
					if (!shouldContinueLoop(loopcounter++, ((i + 1) <= numpages), s, max))
						break;

					s.setVariable("chunk.page.current",
							((curpage == i) ? "true" : "false"));
					s.setVariable("chunk.page.number", String.valueOf(i));
					s.setVariable("chunk.page.url",
							chunknav.getChunkLink(pagebase, i));
					// For example, page 3 with a chunk size of 10 starts at result 21.
					s.setVariable("chunk.page.start", String
							.valueOf((i - 1) * chunksize + 1));

					int lastResultInPage;
					// On the last page, a nonzero actual result count is treated as the number of
					// results on that page. With 10 per page and 4 on page 3, the end is 24. A
					// count of zero falls back to a full page, giving 30.
					if (i == numpages && chunknav.getActualResultCount() != 0)
						lastResultInPage = (i - 1) * chunksize + chunknav.getActualResultCount();
					else
						lastResultInPage = i * chunksize;

					s.setVariable("chunk.page.end", String.valueOf(lastResultInPage));

					evalChildren(s, out);

				}

				// loopcounter counts every page checked, including the one that stopped the loop,
				// so none-output only sees zero when no page was visited.
				evalNones(loopcounter, s, out);
			}

		} catch (ClassCastException e) {
			// should never happen
		}
	}

}
