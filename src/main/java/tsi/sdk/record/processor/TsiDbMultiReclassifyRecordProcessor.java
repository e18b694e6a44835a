package tsi.sdk.record.processor;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;

import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.MultiReclassifyRecord;

import java.util.ArrayList;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.pump.Inflator;
import tsi.pump.MultiRecatRec;
import tsi.sdk.JournalRequest_;

/**
 * Turns a multi-reclassify record into a tsiDB entry whose content is rebuilt in the
 * multireclassify layout.
 */
public class TsiDbMultiReclassifyRecordProcessor extends
		TsiDbEntryRecordProcessor<MultiReclassifyRecord> {

	public TsiDbMultiReclassifyRecordProcessor(MultiReclassifyRecord record,
			TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
		super(record, journalInfo, jreq);
	}

	@Override
	protected void postProcess() {
		// nothing to do
	}

	@Override
	protected entry createTsiEntry() {
		// Entry arguments are passed unchanged from the record's user. The numeric codes are kept
		// as given.
		return entry.newEntry(record.user.id, 9, -1, 0);
	}

	@Override
	protected void setupOperations() throws SubmitException {}  //Nothing to do

	@Override
	protected void setOther() throws SubmitException {
		//Create lists for multicat. tsiDB uses rapidSelector labels
		ArrayList<String> addLabels = 
				new ArrayList<>(record.details.adds.size());
		ArrayList<String> remLabels =
				new ArrayList<>(record.details.removes.size());
		// Each check list stays the same length as its matching label list, one flag per label.
		ArrayList<Integer> remChecks =
				new ArrayList<>(record.details.removes.size());
		ArrayList<String> fromLabels =
				new ArrayList<>(record.details.replaces.size());
		ArrayList<String> toLabels =
				new ArrayList<>(record.details.replaces.size());
		ArrayList<Integer> changeChecks =
				new ArrayList<>(record.details.replaces.size());
		
		//Copy in changes - multicat. does not track tsiDB IDs, but rather label names
		for (MultiReclassifyDetails.Add addition : record.details.adds) {
			addLabels.add(addition.addedLabel.getLabelName(atoms()).getRapidSelectorFormat());
		}
		for (MultiReclassifyDetails.Remove remove : record.details.removes) {
			remLabels.add(remove.removedLabel.getLabelName(atoms()).getRapidSelectorFormat());
			remChecks.add(1);	//Assume all checked by default
		}
		for (MultiReclassifyDetails.Replace replace : record.details.replaces) {
			fromLabels.add(replace.replacedLabel.getLabelName(atoms()).getRapidSelectorFormat());
			// Only the first replacement label is used, so replacementLabels must not be empty.
			// Any extra labels are dropped.
			toLabels.add(replace.replacementLabels.get(0).getLabelName(atoms()).getRapidSelectorFormat());	//Uses first label
			changeChecks.add(1);	//Assume all checked by default
		}
		
		//Copy in entries tsiDB format, the edit list
		ArrayList<TractionId> targetIds =
				new ArrayList<>(record.details.entryFqids.size());
		for (Long fqid : record.details.entryFqids) {
			targetIds.add(atoms().getEntryId(fqid));
		}
		
		//Rewrite the HTML field into what is expected for multireclassify
		String heading = Inflator.makeRS(MultiRecatRec.deflateHeading()) + " ";
		String addSubChange = Inflator.makeRS(MultiRecatRec.deflateAddSubChange(
				addLabels, remLabels, remChecks, fromLabels, toLabels, changeChecks));
		String entries = Inflator.makeRS(MultiRecatRec.deflateEntries(targetIds));
		// Keeps the text before the title token. If the token is missing, indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		String ops = record.content.substring(0, record.content.indexOf("[[/token mreclasstitle]]"));
		
		//Update the journal record's rendered entry HTML field
		record.content = heading + 
						 ops		  + "\n\n" +
						 addSubChange + "\n\n" +
						 entries;
	}
}
