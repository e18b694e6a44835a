package com.bralatix.template.classic;

import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/** Extension of {@link ClassicFooter} for newspage. */
@Deprecated
public class ClassicNewspageFooter extends ClassicFooter {
    public ClassicNewspageFooter(ViewAssembly assembly) {
		super(assembly);
	}

    /**
     * Print the page footer without ending the page.
    */
	@Override
	public void printFooter() throws IOException {
		// The page is left open so later newspage output can still be written after the footer.
		printFooterNoEndPage();
	}
}
