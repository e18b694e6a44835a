/*
 * Rewrites a single-reclassify record's content into the TSI entry format before the entry is
 * stored. setOther gathers, for each item change, the item id and its added and removed label
 * names in rapid-selector form. It then rebuilds the content as a heading for the target, the
 * original text up to the reclassify title token, a blank line and the encoded add/remove block.
 * Operations setup and postProcess do nothing.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.edit.SubmitException;

import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.journal.record.SingleReclassifyRecord;

import java.util.ArrayList;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.pump.Inflator;
import tsi.pump.SingleRecatRec;
import tsi.sdk.JournalRequest_;

public class TsiDbSingleReclassifyRecordProcessor extends TsiDbEntryRecordProcessor<SingleReclassifyRecord> {

    public static final String PROP_NAMESPACE_RECLASSIFY = "__reclassify";
    public static final String PROP_NAME_DETAILS = "details";

    public TsiDbSingleReclassifyRecordProcessor(SingleReclassifyRecord record, TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        super(record, journalInfo, jreq);
    }

    @Override
    protected void postProcess() { /* nothing to do here */ }

    @Override
    protected entry createTsiEntry() {
        // The new entry is attributed to the acting user and points at the reclassified target
        // entry.
        return entry.newEntry(record.user.id, 8, record.target.entry, 0);
    }

    @Override
    protected void setupOperations() throws SubmitException {
    }

    @Override
    protected void setOther() throws SubmitException {
        // The three lists stay index-aligned: position n in itemIds matches position n in allAdds
        // and in allRems, because each loop pass adds once to each.
        ArrayList<Integer> itemIds = new ArrayList<>(record.details.itemChangesList.size());
        ArrayList<ArrayList<String>> allAdds = new ArrayList<>();
        ArrayList<ArrayList<String>> allRems = new ArrayList<>();

        for (SingleReclassifyDetails.ItemChanges ic : record.details.itemChangesList) {
            itemIds.add(ic.itemId);
            addLabelsToList(ic.addedLabels, allAdds);
            addLabelsToList(ic.removedLabels, allRems);
        }

        String heading = Inflator.makeRS(SingleRecatRec.deflateHeading(record.target.getTractionId()));
        // The content must contain the title token; if indexOf returns -1, substring throws
        // StringIndexOutOfBoundsException.
        String ops = record.content.substring(0, record.content.indexOf("[[/token sreclasstitle]]"));
        String addRem = Inflator.makeRS(SingleRecatRec.deflateAddRemove(itemIds, allAdds, allRems));

        // Overwrites record.content, so calling setOther twice would prepend a second heading to
        // already rewritten text.
        record.content = heading + ops + "\n\n" + addRem;
    }

    private void addLabelsToList(ArrayList<LabelNameField> changes, ArrayList<ArrayList<String>> list) {
        // An empty change list still adds an empty sublist, which keeps the alignment with
        // itemIds.
        ArrayList<String> subList = new ArrayList<>(changes.size());

        for (LabelNameField lnf : changes) {
            subList.add(lnf.getLabelName(atoms()).getRapidSelectorFormat());
        }

        list.add(subList);
    }
}
