/*
 * Works out which tags to remove and add alongside an entry save or edit. The first static
 * overload loads the entry from an id and hands it to the second, which lets the label grouper
 * reclassify labels and then applies the to-do/done status change. Both overloads write into the
 * caller's removes and adds collections. Instances keep the context, source, values and grouper so
 * that subclasses can make the same call with only an id and two lists.
 */
package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collection;

import tsi.sdk.JournalRequest_;
import tsi.sdk.data.AbstractDataSource;

public class AbstractSubmitStrategy {
	public static final void determineLabelsForReclassify(Context context, TractionId baseId, AbstractDataSource dataSource,
			GetProperty values, Collection<LabelName> removes, Collection<LabelName> adds, LabelGrouper labelGrouper) {
		try {
			// Loads the original version of baseId by its fqid, through the context's default
			// journal request cast to JournalRequest_.
			Entry entry = Engine.meta.getEntryInfo(baseId.getOriginal().getFqid()).getEntry((JournalRequest_)context.getDefaultJournalRequest());
			determineLabelsForReclassify(entry, dataSource, values, removes, adds, labelGrouper);
		} catch (Exception e) {
			Debug.logWarning(Debug.forms, e,
					"Unable to compute a tag change operation to go with this entry operation.");
		}
	}

	public static final void determineLabelsForReclassify(Entry entry, AbstractDataSource dataSource,
			GetProperty values, Collection<LabelName> removes, Collection<LabelName> adds, LabelGrouper labelGrouper) {
		// Reclassification group
		if (labelGrouper != null) {
			// Copies the entry's current labels into a list before they are passed to
			// computeReclassify.
			ArrayList<LabelName> labelNames = new ArrayList<LabelName>(labelGrouper.getLabelsFromEntry(entry, dataSource));
			// The grouper compares the current labels with the submitted values, finding each
			// bucket's form field namespace through the data source.
			labelGrouper.computeReclassify(labelNames, values,
	                dataSource::getFormFieldNamespaceForLabelNameBucket, removes, adds);
		}

		// Now fix up status field
		EntryFormUtil.applyTodoOrDoneAction(entry, values, dataSource, removes, adds);
	}

	protected final Context context;
	protected final AbstractDataSource source;
	protected final GetProperty values;
	protected final LabelGrouper labelGrouper;

	protected AbstractSubmitStrategy(Context context, AbstractDataSource source, GetProperty values, LabelGrouper labelGrouper) {
		this.context = context;
		this.source = source;
		this.values = values;
		this.labelGrouper = labelGrouper;
	}

	/**
	 * Runs the static helper with this instance's fields, so the caller supplies only the id and
	 * the two output lists.
	 */
	protected final void determineLabelsForReclassify(TractionId baseId, ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
		determineLabelsForReclassify(context, baseId, source, values, removes, adds, labelGrouper);
	}
}
