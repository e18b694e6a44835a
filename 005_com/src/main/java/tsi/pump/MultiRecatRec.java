/*
 * Builds and parses multi-reclassify records. Each record is PREFIX, one section character, then
 * counts and tokens joined by Inflator.FIELD_DELIMITER. The deflate methods write the heading,
 * add/remove/change and entries sections. loadDetailsFromEncoding reads the character at index 2
 * and hands off to a section loader, which fills the MultiReclassifyDetails the caller passes in.
 * Label tokens are resolved through RsProcessor.lookup and the project's atoms, and entry tokens
 * through RsProcessor.lookupId. The loaders must read tokens in exactly the order the deflate
 * methods write them.
 */
package tsi.pump;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.sdk.util.AtomUtil;

import java.util.ArrayList;
import java.util.List;

import tsi.atom.TsiDbAtomUtil;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsResponseEntry;
import tsi.view.URLspec;

/**
 * Used for encoding and decoding multiple label reclassification details. Each encoding
 * starts with PREFIX followed by a section character:
 * 
 *   H) a heading
 *   C) an add/remove/change section:
 *      Count followed by 0 or more label names to add
 *      Count followed by 0 or more (label name to remove, from-all-entries flag)
 *      Count followed by 0 or more (from label name, to label name, from-all-entries flag)
 *   E) an entries section:
 *      Count followed by the entry ids
 * 
 * All tokens are separated by Inflator.FIELD_DELIMITER.
 */
public final class MultiRecatRec {

    /**
     * PREFIX is two characters long, which is why the section character is read at index 2 and the
     * entry count starts at index 3.
     */
    public static final String PREFIX = "RE";
    
    /**
     * The heading record is just the prefix and 'H', with no counts or delimiter; loading it adds
     * nothing to the details.
     */
    public static String deflateHeading() {
        return PREFIX + HEAD;
    }

    /**
     * subchecks must be at least as long as subs, and changetos and changechecks at least as long
     * as changefroms, or get(i) throws IndexOutOfBoundsException; extra elements are ignored.
     * Every count is written even when it is zero, so adds [a] with no removals or changes gives
     * "REC1", delimiter, "a", delimiter, "0", delimiter, "0", delimiter.
     */
    public static String deflateAddSubChange(final List<String> adds, 
                                             final List<String> subs, 
                                             final List<?> subchecks, 
                                             final List<String> changefroms, 
                                             final List<String> changetos, 
                                             final List<?> changechecks) {
        final StringBuilder sb = new StringBuilder(PREFIX + ADDSUBCHANGE);

        int asz = adds.size();
        sb.append(asz);
        sb.append(Inflator.FIELD_DELIMITER);
        for (String add: adds) {
            sb.append(add);
            sb.append(Inflator.FIELD_DELIMITER);
        }
        
        final int ssz = subs.size();
        // An int plus a String is string concatenation here, so this appends the count and then
        // the delimiter, as the separate appends above do.
        sb.append(ssz + Inflator.FIELD_DELIMITER);
        for (int i=0; i<ssz; i++) {
            sb.append(subs.get(i));
            sb.append(Inflator.FIELD_DELIMITER);
            // The check value is appended as text, and loadAddSubChangeDetails reads it back with
            // nextInt, treating only 1 as true, so checks should print as integers.
            sb.append(subchecks.get(i));
            sb.append(Inflator.FIELD_DELIMITER);
        }
        
        final int csz = changefroms.size();
        sb.append(csz + Inflator.FIELD_DELIMITER);
        for (int i=0; i<csz; i++) {
            sb.append(changefroms.get(i));
            sb.append(Inflator.FIELD_DELIMITER);
            sb.append(changetos.get(i));
            sb.append(Inflator.FIELD_DELIMITER);
            sb.append(changechecks.get(i));
            sb.append(Inflator.FIELD_DELIMITER);
        }
        Debug.journal.println("deflateAddSubChange(): ", sb);
        return sb.toString();
    }
            
    /**
     * Each id is written with its toString and read back by loadEntryDetails through
     * RsProcessor.lookupId. Two ids give "RE2", delimiter, id1, delimiter, id2, delimiter.
     */
    public static String deflateEntries(final List<? extends TractionId> entryIds) {
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX);
        sb.append(ENTRY);
        
        final int sz = entryIds.size();
        sb.append(sz);
        sb.append(Inflator.FIELD_DELIMITER);
        
        for (TractionId entryId: entryIds) {
            sb.append(entryId);
            sb.append(Inflator.FIELD_DELIMITER);
        }
        Debug.journal.println("deflateEntries(): ", sb);
        return sb.toString();
    }
   
    /**
     * Same as the five-argument overload with convertIds false, so label name ids are kept as they
     * are.
     */
    public static final void loadDetailsFromEncoding(final MultiReclassifyDetails details, 
    		final String encoding, 
    		final URLspec url, 
    		final TsiDbProject recProj) {
    	loadDetailsFromEncoding(details, encoding, url, recProj, false);
    }
    
    /**
     * Parses the specified encoding and adds details to the given MultiReclassifyDetails instance.
     * @param details the MultiReclassifyDetails instance to add details to
     * @param encoding the inflator encoding String
     * @param url URLspec to use for String-to-Id lookup
     * @param recProj TsiDbProject to use for selection string lookup
     * @param convertIds whether label name ids are converted from int to long form
     */
    public static final void loadDetailsFromEncoding(final MultiReclassifyDetails details, 
    		final String encoding, 
    		final URLspec url, 
    		final TsiDbProject recProj,
    		final boolean convertIds) {
    	
        // A string of two characters or fewer has no section character, so it adds nothing to the
        // details.
        if (encoding.length() <= 2) return;
        
        switch (encoding.charAt(2)) {
    	    case HEAD: {
    	        break;
    	    }
    	    // 'A' records are recognised only to be logged; they leave the details unchanged and
    	    // are never written by this class.
    	    case ADDREM: {
    	        Debug.logInfo("This very old type of multi reclassify inflator encoding will be lost: " + encoding);
    	        break;
    	    }
    	    case ADDSUBCHANGE: {
    	    	loadAddSubChangeDetails(details, encoding, url, recProj, convertIds);
    	        break;
    	    }
    	    case ENTRY: {
    	    	loadEntryDetails(details, encoding, url, recProj, convertIds);
    	        break;
    	    }
    	    default : {
    	        throw new InvalidInflatorEncodingException(
    	                "Could not identify multi reclassify record inflator encoding " + encoding);
    	    }
        }
    }

    protected static final void loadAddSubChangeDetails(final MultiReclassifyDetails details, 
    		final String encoding, 
    		final URLspec url, 
    		final TsiDbProject recProj,
    		final boolean convertIds) {
    	final RecatInflatorTokenizer tokenizer = RecatInflatorTokenizer.createInstance(encoding);
        // Three counted groups follow in turn: adds, removals and changes. Each count says how
        // many groups of tokens to consume before the next count.
        int sz = tokenizer.nextInt();
        for (int j=0; j<sz; ++j) {
            TsiDbLabelName labelName = loadLabelName(tokenizer.next(), url, recProj);
            final LabelNameField lnf = LabelNameField.fromLabelName(labelName);
            if (convertIds) 
            	lnf.id = AtomUtil.labelNameIdInt2LabelNameIdLong(lnf.id);
            details.addAdd(lnf);
        }

        sz = tokenizer.nextInt();
        for (int j=0; j<sz; ++j) {
        	TsiDbLabelName labelName = loadLabelName(tokenizer.next(), url, recProj);
        	// The flag is true only when the token is exactly 1; any other integer means false.
        	final boolean fromAllItems = tokenizer.nextInt() == 1;
        	final LabelNameField rem = LabelNameField.fromLabelName(labelName);
        	if (convertIds) 
        		rem.id = AtomUtil.labelNameIdInt2LabelNameIdLong(rem.id);
            details.addRemove(rem, fromAllItems);
        }

        final int csz = tokenizer.nextInt();
        for (int i=0; i<csz; ++i) {
        	// Each change uses three tokens: the from-label, the to-label and the flag. The
        	// replacement list always holds exactly one label.
        	final LabelNameField replacedLabel = LabelNameField.fromLabelName(loadLabelName(tokenizer.next(), url, recProj));
        	if (convertIds) 
        		replacedLabel.id = AtomUtil.labelNameIdInt2LabelNameIdLong(replacedLabel.id);
            final ArrayList<LabelNameField> curReplacements = new ArrayList<LabelNameField>();
            final LabelNameField replacementLabel = LabelNameField.fromLabelName(loadLabelName(tokenizer.next(), url, recProj));
        	if (convertIds) 
        		replacementLabel.id = AtomUtil.labelNameIdInt2LabelNameIdLong(replacementLabel.id);
            curReplacements.add(replacementLabel);
            boolean fromAllEntries = tokenizer.nextInt() == 1;
            details.addReplace(replacedLabel, curReplacements, fromAllEntries);
        }
    }
    
    protected static final void loadEntryDetails(final MultiReclassifyDetails details, 
    		                                    final String encoding, 
    		                                    final URLspec url, 
    		                                    final TsiDbProject recProj,
    		                                    final boolean convertIds) {
        // Index 3 is just past the prefix and the 'E' section character.
        final int s = 3; // position of section counter[AS] of entries
        int e = encoding.indexOf(Inflator.FIELD_DELIMITER, s); // start of field delimiter
        int sz = 0;

        // When no delimiter follows the count, sz stays 0 and no entries are added.
        if (e != -1) {
        	String szstr = encoding.substring(s, e);
        	// A count that is not numeric throws NumberFormatException here, not
        	// InvalidInflatorEncodingException.
        	sz = Integer.valueOf(szstr);
        }
        
        RsProjectEntryID pei = null;
        
        // if there are any entries to parse, then parse them, otherwise
        // we're done
        if (sz != 0) {
	        for (int i = 0; i < sz; i++) {
	            // Each id starts just past the delimiter that ended the previous token. For "RE2",
	            // delimiter, "a", delimiter, "b", delimiter, the ids are read between the second
	            // and third delimiters and between the third and fourth.
	            final int curs = e + 1;
	            e = encoding.indexOf(Inflator.FIELD_DELIMITER, curs); // end of this group
	            
	            // When there are fewer delimiters than the count says, the rest of the string is
	            // taken as the last id, and setting i to sz-1 ends the loop after this pass.
	            if (e == -1) {
	                e = encoding.length();
	                i = sz-1;
	            }
	            final String cur = encoding.substring(curs, e);
	            pei = RsProcessor.lookupId(cur, url); // chance for exception to be thrown here
	            final TsiDbTractionId curentry = TsiDbAtomUtil.atoms().getId(pei);
	            // Ids that resolve to an invalid TsiDbTractionId are skipped without error.
	            if (curentry.isValid()) {
        			details.addEntry(curentry);
	            }
	        }
        }
    }

    /**
     * Any exception from the lookup is wrapped in InvalidInflatorEncodingException, with the label
     * string in the message. The resulting value is then resolved to a label name within recProj.
     */
    protected static final TsiDbLabelName loadLabelName(final String labelStr, final URLspec url, final TsiDbProject recProj) {        
        RsResponseEntry responseEntry;
        try {
            responseEntry = RsProcessor.
            		lookup(labelStr, url, 2, -2147483392).getResult();
        } catch (Exception e) {
            throw new InvalidInflatorEncodingException("Unexpected error attempting to look up label name string "
                + labelStr, e);
        }
        return TsiDbAtomUtil.atoms().getLabelName(recProj, responseEntry.value);
    }
    
    /** Inflation Tokens */
    protected final static char HEAD = 'H';
    protected final static char ADDREM = 'A';
    protected final static char ENTRY = 'E';
    protected final static char ADDSUBCHANGE = 'C';
    
}
