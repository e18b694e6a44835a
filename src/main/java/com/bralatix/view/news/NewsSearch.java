/*
 * Handles a classic search page. When the form parser finds a trigger and the shared search
 * component turns it into a selector expression, it copies the current URL, adds the search
 * cookie's chunk size and the sticky parameters, and redirects to the rapid-selector link built
 * from that expression. Control then reaches the page rendering, which prints the header, the
 * search component and the footer.
 */
package com.bralatix.view.news;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.modern.ModernSearchComponent;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.ClassicViewAssembly;

@Deprecated
public class NewsSearch extends ClassicTractionView {
	/**
	 * Shared by both steps: it turns the trigger into an expression, supplies the chunk size
	 * through its search cookie, and later draws the form.
	 */
	private final ModernSearchComponent msc = new ModernSearchComponent(context, this);
	
	public NewsSearch(final ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	protected void generateImpl() throws IOException {
		String trigger = context.getFormParser().findTrigger();
		
		if(trigger != null) {
			String RSexp = msc.process(trigger);
			
			if(RSexp != null) {
				// Parameters are set on the object returned by copy() rather than on
				// context.getUrl() itself.
				TractionUrl url = context.getUrl().copy();
				
				url.setParameter("chunksize", String.valueOf(msc.getSearchCookie().chunkSize));
				url.setParameter("stickyparams", "normalsdate,normaledate,normalproj,form");
				
				TractionUrlGenerator urlgen = url.getUrlGenerator();
				String rslink = urlgen.rapidSelector(RSexp);

				context.sendRedirectAndCompleteView(rslink);
			}
		}
		
		display(context.getWriter());
	}

	public int getVolumeIndex() {
		return 0;
	}

	private void display(PrintWriter out) throws IOException {
		ClassicViewAssembly assembly = classicAssembly();
        assembly.getHeader().printHeader();

        msc.display(out, 425, 380);

        assembly.getFooter().printFooter();        
        out.flush();
	}

}
