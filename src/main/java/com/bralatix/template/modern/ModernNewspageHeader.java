/*
 * Header for the front page: the section locator reads "Front Page" with the current project's
 * name, and the search-scope select offers the current project or projects versus all projects.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.html.modernHeader;

import java.io.IOException;

@Deprecated
public class ModernNewspageHeader extends ModernHeader {

  public ModernNewspageHeader(ViewAssembly asm) {
    super(asm);
  }

  @Override
  public void printSectionLocator(modernHeader mh) throws IOException {
		SectionLocator.print(out, "Front Page", false, null, jreq.getProject().getName(), urlgen);
  }

	@Override
  public void writeSearchScopeSelect(modernHeader mh) throws IOException {
		mh.writeSel(out, "hscope");

		// The wording depends on whether the request covers a single project or several.
		String text;
		if (jreq.isSingleProject()) {
			text = "Current Project";
		}
		else {
			text = "Current Projects";
		}
		// search scope 1 is the current project(s), 0 the whole site
		mh.writeValOption(out, "section", sel(sc.searchScope == 1), text);
		mh.writeValOption(out, "site", sel(sc.searchScope == 0), "All Projects");
		
		mh.writeAfterOptions(out);
		mh.writeAfterSel(out);
  }
}
