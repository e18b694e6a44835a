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

/**
 * Generates and reads the inflator encodings used to load information into the journal regarding
 * a single message reclassification: a heading naming the target entry and the per-item
 * additions and removals.
 * 
 * @see MultiRecatRec
 */
public final class SingleRecatRec {

/************************************************************************************************/
/* Constants                                                                                    */
/************************************************************************************************/
	public static final String PREFIX = "RS";
	/**
	 * These subtype codes sit at index 2, right after PREFIX. The readers switch on them, so their
	 * values must stay stable.
	 */
	protected static final char HEAD  = 'H', ADDREM = 'A', NEWADDREM = 'N';
	
/************************************************************************************************/
/* Methods                                                                                      */
/************************************************************************************************/
	
	/**
	 * Generates the heading inflator encoding naming the reclassified entry.<br><br>
	 * 
	 * {@code PREFIX} {@code HEAD} {entry name}
	 */
	public static String deflateHeading(TractionId tractionId) {
	    // The name is appended straight after the subtype, and readers recover it with
	    // substring(3).
	    return PREFIX +HEAD+ tractionId.getName();
	}
	
	/**
	 * Generates the inflator encoding string describing the labels added to and removed from
	 * each item.  Items with neither additions nor removals are left out.<br><br>
	 * 
	 * {@code PREFIX} {@code NEWADDREM} {# items} {item ID} {# additions} {addition list}
	 * {# removals} {removal list} {item ID}... {addition list}... {removal list}...
	 */
	public static String deflateAddRemove(List<Integer> itemIds, List<? extends List<String>> adds, List<? extends List<String>> rems) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(PREFIX);
	    sb.append(NEWADDREM);
	    int sz = itemIds.size();
	    int written = 0;
	    for (int i = 0; i < sz; i++) {
	        if (adds.get(i).size() > 0  ||  rems.get(i).size() > 0) {
	            written++;
	        }
	    }
	    // The count written here is the number of items that have changes, which matches the
	    // item blocks written below.
	    sb.append(written);
	    sb.append(Inflator.FIELD_DELIMITER);
	    for (int i = 0; i < sz; i++) {
	        List<String> itemAdds = adds.get(i);
	        List<String> itemRems = rems.get(i);
	        int asz = itemAdds.size();
	        int rsz = itemRems.size();
	        // Items with neither additions nor removals write nothing, not even their ID.
	        if (asz > 0  ||  rsz > 0) {
	            sb.append(itemIds.get(i));
            	// Every field, including the last, ends with a delimiter. Labels that contain the
            	// delimiter would break the token boundaries.
            	sb.append(Inflator.FIELD_DELIMITER);
            	sb.append(asz);
            	sb.append(Inflator.FIELD_DELIMITER);
            	for (String add : itemAdds) {
    	            sb.append(add);
    	            sb.append(Inflator.FIELD_DELIMITER);
    	        }
    	        sb.append(rsz);
    	        sb.append(Inflator.FIELD_DELIMITER);
    	        for (String rem : itemRems) {
    	            sb.append(rem);
    	            sb.append(Inflator.FIELD_DELIMITER);
    	        }
	        }
	    }
	    Debug.journal.println("deflateAddRemove(): ",sb);
	    return sb.toString();
	}
	
	/**
	 * Evaluates the single-Reclassify inflator's subtype, and bypasses appropriate types. Will call the
	 * add/remove loading methods if required.
	 * 
	 * @see #loadNewAddRemoveDetails(SingleReclassifyDetails, String, URLspec, TsiDbProject)
	 */
	public final static void loadDetailsFromEncoding(SingleReclassifyDetails details, final String encoding, URLspec url, TsiDbProject recProj)
	{
		loadDetailsFromEncoding(details, encoding, url, recProj, false);
	}
	/*
	 *	Optionally converts the loaded label name IDs from their int to their long form
	 */
	public final static void loadDetailsFromEncoding(SingleReclassifyDetails details, final String encoding, URLspec url, TsiDbProject recProj, boolean convertIds)
	{
		// Encodings of two characters or fewer carry no subtype and are ignored without logging.
		if (2 >= encoding.length())
			return; // too short to carry a subtype
	    switch( encoding.charAt(2) ) {
		case ADDREM:
			// The legacy 'A' subtype is only logged. Its details are never loaded.
			Debug.log.println("This very old type of single reclassify inflator encoding will be lost: " + encoding);
			break;
		case HEAD:
			// no extra information contained in header
			break;
		case NEWADDREM:
			loadNewAddRemoveDetails(details, encoding, url, recProj, convertIds);
			break;
		default: Debug.log.println("Could not identify single reclassify record inflator encoding " + encoding);
    	}
	}
	
	/**
	 * Loads encoded additions and removals for the affected items.
	 */
	public final static void loadNewAddRemoveDetails(SingleReclassifyDetails details, final String encoding, URLspec url, TsiDbProject recProj)
	{
		loadNewAddRemoveDetails(details, encoding, url, recProj, false);
	}
	/*
	 *	Optionally converts the loaded label name IDs from their int to their long form
	 */
	public final static void loadNewAddRemoveDetails(SingleReclassifyDetails details, final String encoding, URLspec url, TsiDbProject recProj, boolean convertIds)
	{
		// The tokenizer skips prefix and subtype, so the first token is the item count.
		RecatInflatorTokenizer tokenizer = RecatInflatorTokenizer.createInstance(encoding);
		int sz = tokenizer.nextInt(); //items affected
		for (int i = 0; i < sz; i++) {
		    int itemId = tokenizer.nextInt(); // item id
		    int  asz = tokenizer.nextInt(); // # additions
		    ArrayList<LabelNameField> curAdds = new ArrayList<LabelNameField>();
		    loadIds(asz, tokenizer, url, recProj, curAdds, convertIds);
		    int ssz = tokenizer.nextInt(); // # removals
		    ArrayList<LabelNameField> curRems = new ArrayList<LabelNameField>();
		    loadIds(ssz, tokenizer, url, recProj, curRems, convertIds);
		    // The additions and the removals are each read as a count followed by that many
		    // labels, in that order, which is the order deflateAddRemove writes them.
		    details.addItemChanges(itemId, curAdds, curRems);
		}
	}
	protected final static void loadIds(int sz, RecatInflatorTokenizer tokenizer, URLspec url, TsiDbProject recProj, ArrayList<LabelNameField> list, boolean convertIds)
	{
	    for (int j = 0; j < sz; j++) {
        	String labelStr = tokenizer.next();
        	LabelNameField lnf = LabelNameField.fromLabelName(MultiRecatRec.loadLabelName(labelStr, url, recProj));
        	// The int-to-long conversion is applied to each label's id only when it is requested.
        	if( convertIds ) {
        		lnf.id = AtomUtil.labelNameIdInt2LabelNameIdLong( lnf.id );
        	}
    	    list.add(lnf);
	    }
	}
	
}
