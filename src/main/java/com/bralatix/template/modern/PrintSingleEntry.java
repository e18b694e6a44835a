/*
 * Print variant of the single-entry view: it shows attachment sizes and writes the cross-reference
 * count and the edited-by line with an UPDATES count the same way ModernSingleEntry does.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

@Deprecated
public class PrintSingleEntry extends PrintEntry {
	public PrintSingleEntry(ViewAssembly asm) {
		super(asm);
	}

	@Override
	public boolean showAttachmentSize() {
		return true;
	}

	@Override
	public void printCrossReferenceCount(Entry msg, TractionId id) throws IOException {
		ReferenceIterator allrefs = msg.getReferences().getAllReferences(Reference.DIRECTION_BOTH);
		int numrefs = allrefs.size();
		// One reference gives the singular form; zero or several give the plural form with the
		// count.
		if (numrefs == 1) {
			se.writeCrossReference(out, urlgen.showReferences(id));
		}
		else {
			se.writeCrossReferences(out, urlgen.showReferences(id), String.valueOf(numrefs));
		}
	}

	/**
	 * Links the update author's details and the history of this id with the entry's original id.
	 */
	@Override
	public void printEditedBy(Entry msg, TractionId id) throws IOException {
		// The count shown is the number of UPDATES references on the entry, in either direction.
		se.writeEditedByWithCount(out,
															urlgen.userDetails(msg.getUpdateAuthor()),
															msg.getUpdateAuthor().getName(),
															urlgen.history(id, msg.getOriginalId()),
															String.valueOf(msg.getReferences().getReferences(ReferenceType.UPDATES, Reference.DIRECTION_BOTH).size()));
	}
}
