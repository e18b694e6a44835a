/*
 * Writes and reads the single-reclassify inflator encodings. There are two kinds: a heading naming
 * the target entry, and a record of label additions and removals for each item, both starting with
 * PREFIX and a marker character. deflateAddRemove writes a count followed by fields that each end
 * with the delimiter. loadNewAddRemoveDetails reads those fields back in the same order into
 * SingleReclassifyDetails, resolving each label string through MultiRecatRec.
 * loadDetailsFromEncoding picks the reader from the marker at index 2.
 */
package tsi.pump;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.util.AtomUtil;

import java.util.ArrayList;
import java.util.List;

import tsi.atom.TsiDbProject;
import tsi.view.URLspec;

//RSN
//size
//then, per changed item:
//id
//nadds
//add labels
//nrems
//rem labels
public final class SingleRecatRec {
 
    public static final String PREFIX = "RS";
    
    /**
     * HEAD and NEWADDREM have the same values as the 'H' and 'N' markers that SingleRecatSummary
     * looks up.
     */
    static final char HEAD = 'H';
    private static final char ADDREM = 'A';
    static final char NEWADDREM = 'N';

    public static String deflateHeading(TractionId entry) {
        // The marker ends up at index 2, which is where findInflator and loadDetailsFromEncoding
        // look for it.
        return PREFIX + HEAD + entry.getName();
    }

    /**
     * itemIds, adds and rems are parallel lists, and adds and rems need at least as many entries
     * as itemIds. For ids [5, 7], adds [[x], []] and rems [[], []] the output is RSN1, D, 5, D, 1,
     * D, x, D, 0, D, where D is the delimiter; item 7 is left out because it has no changes.
     */
    public static String deflateAddRemove(
            List<Integer> itemIds, List<? extends List<String>> adds,
            List<? extends List<String>> rems) {
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX); sb.append(NEWADDREM);
        int sz = itemIds.size();
        // only items with changes are written, so the count must match them
        int changed = 0;
        // A first pass counts the changed items, because that count is written before any item
        // record.
        for(int i = 0; i < sz; ++i) {
            if(adds.get(i).size() > 0 || rems.get(i).size() > 0) ++changed;
        }
        sb.append(changed); sb.append(Inflator.FIELD_DELIMITER);
        for(int i = 0; i < sz; ++i) {
            List<String> itemAdds = adds.get(i);
            List<String> itemRems = rems.get(i);
            int asz = itemAdds.size();
            int rsz = itemRems.size();
            if(asz > 0 || rsz > 0) {
                sb.append(itemIds.get(i)); sb.append(Inflator.FIELD_DELIMITER);
                sb.append(asz); sb.append(Inflator.FIELD_DELIMITER);
                for(String add : itemAdds) {
                    sb.append(add); sb.append(Inflator.FIELD_DELIMITER);
                }
                sb.append(rsz); sb.append(Inflator.FIELD_DELIMITER);
                for(String rem : itemRems) {
                    sb.append(rem); sb.append(Inflator.FIELD_DELIMITER);
                }
            }
        }
        Debug.journal.println("deflateAddRemove(): ", sb);
        return sb.toString();
    }
    
    public static final void loadDetailsFromEncoding(SingleReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj) {
        loadDetailsFromEncoding(details, encoding, url, recProj, false);
    }

    public static final void loadDetailsFromEncoding(SingleReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj,
            boolean convertIds) {
        // Encodings too short to have a marker at index 2 are ignored.
        if (2 >= encoding.length()) {
            return;
        }
        switch (encoding.charAt(2)) {
            // Records with the old marker are only logged, and nothing is loaded from them.
            case ADDREM:
                Debug.log.println("This very old type of single reclassify inflator encoding will be lost: " + encoding);
                break;
            case NEWADDREM:
                loadNewAddRemoveDetails(details, encoding, url, recProj, convertIds);
                break;
            // A heading only names the target and carries no label changes.
            case HEAD:
                break;
            default:
                Debug.log.println("Could not identify single reclassify record inflator encoding " + encoding);
        }

    }

    public static final void loadNewAddRemoveDetails(SingleReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj) {
        loadNewAddRemoveDetails(details, encoding, url, recProj, false);
    }

    public static final void loadNewAddRemoveDetails(SingleReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj, boolean convertIds) {
        final RecatInflatorTokenizer tokenizer =
                RecatInflatorTokenizer.createInstance(encoding);
        final int sz = tokenizer.nextInt();
        for (int i = 0; i < sz; ++i) {
            final int itemId = tokenizer.nextInt();
            final int asz = tokenizer.nextInt();
            final ArrayList<LabelNameField> curAdds = new ArrayList<>();
            loadIds(asz, tokenizer, url, recProj, curAdds, convertIds);
            final int ssz = tokenizer.nextInt();
            final ArrayList<LabelNameField> curRems = new ArrayList<>();
            loadIds(ssz, tokenizer, url, recProj, curRems, convertIds);
            // Each item's changes go to details in encoding order, with adds and removals as
            // separate lists.
            details.addItemChanges(itemId, curAdds, curRems);
        }
    }

    private static final void loadIds(int sz,
            RecatInflatorTokenizer tokenizer, URLspec url, TsiDbProject recProj,
            ArrayList<LabelNameField> list, boolean convertIds) {
        for (int j = 0; j < sz; ++j) {
            final String labelStr = tokenizer.next();

            LabelNameField lnf = LabelNameField.fromLabelName(MultiRecatRec.loadLabelName(labelStr, url, recProj));
            // When convertIds is set, the int label-name id is replaced by AtomUtil's long form
            // before the field is stored.
            if (convertIds) {
                lnf.id = AtomUtil.labelNameIdInt2LabelNameIdLong(lnf.id);
            }
            list.add(lnf);
        }
    }

}
