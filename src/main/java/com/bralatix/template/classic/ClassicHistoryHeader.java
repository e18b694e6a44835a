/*
 * Header for an entry's updates: the first entry named in the URL supplies the name used in both
 * titles, and the rest of the header is unchanged.
 */
package com.bralatix.template.classic;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.SequencedSet;

@Deprecated
public class ClassicHistoryHeader extends ClassicHeader {
	public String originalEntry = "";
	
	public ClassicHistoryHeader(ViewAssembly assembly) {
		super(assembly);
		SequencedSet<? extends TractionId> ids = context.getUrl().getEntries();
		// With no entries in the URL the name stays empty, so the title becomes " Updates".
		if (!ids.isEmpty())
			originalEntry = ids.getFirst().getName();
	}

	@Override
	public String getHtmlTitle() { return originalEntry + " Updates"; }

	@Override
	public String getViewTitle(){
		return "<span class=\"topicheader\">Updates to " + originalEntry + "</span>";
	}
}
