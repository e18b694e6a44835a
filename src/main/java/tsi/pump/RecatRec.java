/*
 * Builds delimited string encodings of multi-entry reclassification data and parses them back into
 * a MultiReclassifyDetails. Every encoding starts with PREFIX, then a kind character at index 2,
 * then a count-prefixed run of tokens, each followed by DELIM. deflateAddSubChange and
 * deflateEntries write the token runs. loadDetailsFromEncoding dispatches on the kind character to
 * loadAddSubChangeDetails or loadEntryDetails. Those resolve each token through RsProcessor
 * against the given URLspec and project, then add the result to the details, so encoder and loader
 * must agree on token order.
 */
package tsi.pump;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.sdk.util.AtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tsi.atom.TsiDbAtomUtil;
import tsi.atom.TsiDbProject;
import tsi.journal.dbdriver;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.view.URLspec;

/**
* Encodes multi-entry reclassification details as String-based
* item inflators, and loads such an encoding back into a
* <code>MultiReclassifyDetails</code> object.
**/
public class RecatRec {
    
    public static final String PREFIX = "RE";
    
    /**
     * The separator is the single escape control character, so DELIM_LEN is 1; a stored token
     * containing this character would split into two tokens when loaded.
     */
    protected final static String DELIM = ( new Character( '\u001b' ) ).toString();
    protected final static int DELIM_LEN = DELIM.length();
    
    /**
     * Kind characters sit at index 2, right after the two-character PREFIX, and select the loader
     * in loadDetailsFromEncoding.
     */
    protected static final char HEAD = 'H';
    protected static final char ADDREM = 'A';
    protected static final char ENTRY = 'E';
    protected static final char ADDSUBCHANGE = 'C';
    
    /**
    * Returns a text-based inflator description of this application,
    * to be used as an item inflator for a reclassification
    * entry.
    **/
    public static String deflateHeading() {
        // Produces "REH", which carries no payload; loadDetailsFromEncoding returns without
        // changing details when it meets HEAD.
        return PREFIX + HEAD;
    }
    
    /**
    * Returns a text-based encoding for all of the detailed reclassification
    * data passed in.
    **/
    public static String deflateAddSubChange ( List<String> adds, List<String> subs, List<?> subchecks, 
    											List<String> changefroms, List<String> changetos, List<?> changechecks ) {
        // Layout is adds count and labels, subs count with label/check pairs, then changes count
        // with from/to/check triplets. Example: adds ["a"], subs ["b"] with check 1, no changes
        // gives "RC" + "1,a,1,b,1,0," with DELIM in place of each comma.
        StringBuilder sb = new StringBuilder( PREFIX );
        sb.append( ADDSUBCHANGE );
        // subchecks must be at least as long as subs, and changetos and changechecks at least as
        // long as changefroms, or get throws IndexOutOfBoundsException.
        int asz = adds.size();
        sb.append( asz );
        sb.append( DELIM );
        for ( int i = 0; i < asz; i++ ) {
            sb.append( adds.get( i ) );
            sb.append( DELIM );
        }
        int ssz = subs.size();
        sb.append( ssz );
        sb.append( DELIM );
        for ( int i = 0; i < ssz; i++ ) {
            sb.append( subs.get( i ) );
            sb.append( DELIM );
            // The loader reads this value back with getNumber and treats only 1 as checked.
            sb.append( subchecks.get( i ).toString() ); // checkbox
            sb.append( DELIM );
        }
        int csz = changefroms.size();
        sb.append( csz );
        sb.append( DELIM );
        for ( int i = 0; i < csz; i++ ) {
            sb.append( changefroms.get( i ) );
            sb.append( DELIM );
            sb.append( changetos.get( i ) );
            sb.append( DELIM );
            sb.append( changechecks.get( i ).toString() ); // checkbox
            sb.append( DELIM );
        }
        if ( Debug.outEnabled() )
            Debug.out.println ( "deflateAddSubChange(): " + sb.toString() );
        return sb.toString();
    }
    
    /**
     * Writes "REE", the count, then each id's toString, e.g. two ids give "REE2" followed by each
     * id and a DELIM; loadEntryDetails turns each token back into an id via RsProcessor.lookupId.
     */
    public static String deflateEntries ( List<? extends TractionId> entries ) {
        StringBuilder sb = new StringBuilder( PREFIX );
        sb.append( ENTRY );
        int sz = entries.size();
        sb.append( sz );
        sb.append( DELIM );
        for ( int i = 0; i < sz; i++ ) {
            sb.append( ( entries.get( i )).toString() );
            sb.append( DELIM );
        }
        Debug.journal.println ("deflateEntries(): ", sb );
        return sb.toString();
    }
    
    /**
     * The encoding and journal are not read; the result is always the localized text for the one
     * fixed key.
     */
    public static String displayHeading ( String encoding, dbdriver journal ) {
        StringBuffer sb = new StringBuffer();
        sb.append( i18n.core( "Reclassifies_Multiple_Entries" ) );
        return sb.toString();
    }
    
    /**
     * Throws NoSuchElementException when no tokens remain and NumberFormatException when the token
     * is not a decimal integer.
     */
    public static final int getNumber ( StringTokenizer st ) throws NumberFormatException {
        return Integer.valueOf( st.nextToken() );
    }
    
   
    /**
     * Loads without converting label ids from int to long form.
     */
    public static final void loadDetailsFromEncoding(MultiReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj) {
    	loadDetailsFromEncoding(details, encoding, url, recProj, false);
    }
    public static final void loadDetailsFromEncoding ( MultiReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj,
    													boolean convertIds ) {
        // An encoding of two characters or fewer has no kind character at index 2, so nothing is
        // loaded.
        if ( 2 >= encoding.length() ) return; // is head
        switch ( encoding.charAt( 2 ) ) {
            case ADDREM:
            	// Old ADDREM encodings are logged and skipped, leaving details unchanged.
            	Debug.log.println("This very old type of multi reclassify inflator encoding will be lost: " + encoding );
                return;
            case ADDSUBCHANGE:
            	loadAddSubChangeDetails( details, encoding, url, recProj, convertIds );
                break;
            case ENTRY:
            	loadEntryDetails ( details, encoding, url, recProj, convertIds );
                break;
            case HEAD:
                return;
            default:
            	// Unknown kinds are only logged; details stays unchanged.
            	Debug.log.println("Could not identify multi reclassify record inflator encoding " + encoding );
        }
    }
    
    protected static final void loadAddSubChangeDetails( MultiReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj,
    														boolean convertIds ) {
    	// encoded label ids need to be converted to project specific label ids
    	StringTokenizer st = new StringTokenizer( encoding.substring( 3 ), DELIM, false );
        // adds
        int sz = getNumber( st );
        for ( int j = 0; j < sz; j++ ) {
            long labelId = loadLabelId( st.nextToken(), url, recProj );
            // Adds go through convertIds, like subs and changes.
            LabelNameField add = LabelNameField.fromLabelName(TsiDbAtomUtil.atoms().getLabelName( labelId ) );
            // With convertIds the id taken from the project label is rewritten to its long form
            // before it is stored.
            if ( convertIds )
        		add.id = AtomUtil.labelNameIdInt2LabelNameIdLong(add.id);
            details.addAdd( add );
        }
        // subs
        sz = getNumber( st );
        for ( int j = 0; j < sz; j++ ) {
            long labelId = loadLabelId( st.nextToken(), url, recProj );
            // Any number other than 1 means false; a non-numeric token throws
            // NumberFormatException.
            boolean fromAllItems = ( getNumber( st ) == 1 );
            LabelNameField rem = LabelNameField.fromLabelName(TsiDbAtomUtil.atoms().getLabelName( labelId ) );
            if ( convertIds )
        		rem.id = AtomUtil.labelNameIdInt2LabelNameIdLong(rem.id);
            details.addRemove( rem, fromAllItems );
        }
        // changes
        int csz = getNumber( st );
        // Each change is a from/to/check triplet, so every replace call receives a list holding
        // exactly one replacement label.
        for ( int i = 0; i < csz; i++ ) {
            LabelNameField replacedLabel = LabelNameField.fromLabelName(TsiDbAtomUtil.atoms().getLabelName( loadLabelId(st.nextToken(), url, recProj) ));
            if ( convertIds )
        		replacedLabel.id = AtomUtil.labelNameIdInt2LabelNameIdLong(replacedLabel.id);
            List<LabelNameField> curReplacements = new ArrayList<LabelNameField>();
            LabelNameField replacementLabel = LabelNameField.fromLabelName(TsiDbAtomUtil.atoms().getLabelName(loadLabelId(st.nextToken(), url, recProj)));
            if ( convertIds )
            	replacementLabel.id = AtomUtil.labelNameIdInt2LabelNameIdLong(replacementLabel.id);
            curReplacements.add(replacementLabel);
            details.addReplace( replacedLabel, curReplacements, ( getNumber( st ) == 1 ) );
        }
    }
    
    protected static final void loadEntryDetails ( MultiReclassifyDetails details, String encoding, URLspec url, TsiDbProject recProj,
    													boolean convertIds ) {
    	// Parses with indexOf rather than a tokenizer, starting after PREFIX and kind; without any
    	// DELIM the count stays 0 and nothing is added.
    	int s = 3;
        int e = encoding.indexOf(DELIM, s);
        int sz = 0;
        if ( e != -1 )
            sz = Integer.valueOf( encoding.substring( s, e ) );
        RsProjectEntryID pei = null;
        String cur = null;
        TractionId_ curentry;
        if ( sz != 0 ) {
            for ( int i = 0; i < sz; i++ ) {
                s = e + 1;
                e = encoding.indexOf(DELIM, s);
                // last token without a trailing delimiter ends the loop
                if ( e == -1 ) {
                    e = encoding.length();
                    i = sz - 1;
                }
                cur = encoding.substring( s, e );
                pei = RsProcessor.lookupId ( cur, url );
                curentry = TsiDbAtomUtil.atoms().getId( pei );
                // Tokens that resolve to an invalid id are skipped without any log.
                if ( curentry.isValid() )
                    details.addEntry( curentry );
            }
        }
    }
   
    protected static final long loadLabelId(String labelStr, URLspec url, TsiDbProject recProj) {
        // Resolves the stored token through RsProcessor against url, then finds the label with
        // that value in recProj and returns its id.
        LabelName_ ln = TsiDbAtomUtil.atoms().getLabelName(recProj, RsProcessor.lookup(labelStr, url, 2, -2147483392).getResult().value );
        return ln.getId();
    }
}
