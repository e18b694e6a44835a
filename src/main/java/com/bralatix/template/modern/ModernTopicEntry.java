/*
 * When the URL names exactly one label, prints how many entries that label has in six date slices,
 * from a day to all time. Each slice is counted on a copy of the request whose focus range is
 * rebuilt around the same focus date, passing the slice code that the call pairs with the slice
 * name.
 */
package com.bralatix.template.modern;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SequencedSet;

@Deprecated
public class ModernTopicEntry extends ModernEntry {
  
  public ModernTopicEntry(ViewAssembly asm) {
		super(asm);
	}

	@Override
	public void printSpecialSection(PrintWriter out) throws IOException {
    SequencedSet<? extends LabelName> labelNames = context.getUrl().getLabelNames();
    
    if (labelNames.size() == 1) {
			LabelName onlyLabelName = labelNames.getFirst();
			se.writeBeginSliceCounts(out);
			printSlice(out, onlyLabelName, 10, "day");
			printSlice(out, onlyLabelName, 11, "week");
			printSlice(out, onlyLabelName, 12, "month");
			printSlice(out, onlyLabelName, 13, "quarter");
			printSlice(out, onlyLabelName, 14, "year");
			printSlice(out, onlyLabelName, 15, "all");
			se.writeAfterSliceCounts(out);
    }
  }

	private void printSlice(
    PrintWriter out,
    LabelName label,
    int slice,
    String slicename
  ) throws IOException {
		// Works on a copy so the view's own request keeps its focus range for the rest of the
		// page.
		JournalRequest copy = jreq.copy();
		copy.setFocusRange(
      new StandardDateRange(jreq.getFocusRange().getFocusDate(), slice)
    );
		LabelActivityIterator iter = context
      .getJournal()
      .getLabelActivity(
        ImmutableSet.of(label),
        copy,
        ImmutableSet.of()
      );
		
		// Only the first activity result is shown; if there is none, that slice's row is left out
		// entirely.
		if (iter.hasNext()) {
			LabelActivity la = iter.next();
			se.writeSliceCount(out, context.getUrl().getUrlGenerator().slice(slice), slicename, String.valueOf(la.getEntryCount()));
		}
	}
}
