/*
 * Encodes and decodes the multi-reclassify record strings, each made of PREFIX, one type character
 * at index 2, then count-prefixed fields separated by Inflator.FIELD_DELIMITER. The deflate
 * methods build the heading, entry-list and add/remove/change strings. loadDetailsFromEncoding
 * dispatches on the type character and fills a MultiReclassifyDetails, resolving label strings
 * through loadLabelName and entry strings through RsProcessor lookups. The field order written by
 * deflateAddSubChange and deflateEntries must match the order read back here and by
 * MultiRecatSummary.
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

public final class MultiRecatRec
{
    public static final String PREFIX = "RE";

    /**
     * Type characters stored at index 2; ENTRY and ADDSUBCHANGE are package-visible so
     * MultiRecatSummary can locate encodings of those two kinds.
     */
    private static final char HEAD = 'H';
    private static final char ADDREM = 'A';
    static final char ENTRY = 'E';
    static final char ADDSUBCHANGE = 'C';
    
    public static String deflateHeading()
    {
        return PREFIX + HEAD;
    }
    
    /**
     * Layout is the add count and each add, then the remove count with each remove followed by its
     * check value, then the change count with each from, to and check triple; e.g. one add "x",
     * one remove "y" with check 1 and no changes gives "REC" then 1, x, 1, y, 1, 0, each followed
     * by the delimiter. Counts come from adds, subs and changefroms, so subchecks, changetos and
     * changechecks must be at least as long. Check values are written in string form, and readers
     * treat only an integer 1 as true.
     */
    public static String deflateAddSubChange
    ( List<String> adds,
      List<String> subs,
      List<?> subchecks,
      List<String> changefroms,
      List<String> changetos,
      List<?> changechecks
      )
    {
        StringBuilder sb = new StringBuilder( PREFIX+ADDSUBCHANGE );

        final int asz = adds.size();
        sb.append(asz)
            .append(Inflator.FIELD_DELIMITER);

        for ( final String add : adds )
            sb.append(add).append(Inflator.FIELD_DELIMITER);

        final int ssz = subs.size();

        sb.append(ssz).append(Inflator.FIELD_DELIMITER);

        for ( int i=0; i<ssz; ++i )
            sb.append(subs.get(i)).append(Inflator.FIELD_DELIMITER)
                .append(subchecks.get(i)).append(Inflator.FIELD_DELIMITER);

        final int csz = changefroms.size();

        sb.append(csz).append(Inflator.FIELD_DELIMITER);

        for ( int i=0; i<csz; ++i )
            sb.append(changefroms.get(i)).append(Inflator.FIELD_DELIMITER)
                .append(changetos.get(i)).append(Inflator.FIELD_DELIMITER)
                .append(changechecks.get(i)).append(Inflator.FIELD_DELIMITER);

        Debug.journal.println("deflateAddSubChange(): ",sb);
        
        return sb.toString();
    }
    
    /**
     * Produces "REE", the entry count, then each id's string form, each followed by the delimiter;
     * an empty list gives "REE0" plus one delimiter.
     */
    public static String deflateEntries( List<? extends TractionId> entryIds )
    {
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX);
        sb.append(ENTRY);

        final int sz = entryIds.size();
        sb.append(sz)
            .append(Inflator.FIELD_DELIMITER);
        
        for ( final TractionId entryId : entryIds ) {
            sb.append(entryId)
                .append(Inflator.FIELD_DELIMITER);
        }

        Debug.journal.println("deflateEntries(): ",sb);
        
        return sb.toString();
    }
    
    public static final void loadDetailsFromEncoding
        ( MultiReclassifyDetails details,
          String encoding,
          URLspec url,
          TsiDbProject recProj
          )
    {
        loadDetailsFromEncoding( details, encoding, url, recProj, false );
    }
    
    public static final void loadDetailsFromEncoding
        ( MultiReclassifyDetails details,
          String encoding,
          URLspec url,
          TsiDbProject recProj,
          boolean convertIds
          )
    {
        // An encoding no longer than the two-character prefix has no type character and is
        // ignored; the prefix characters themselves are never checked.
        if ( 2 >= encoding.length() ) {
            return;
        }
        
        switch ( encoding.charAt(2) ) {
        case HEAD:
            return;
            
        case ENTRY:
            loadEntryDetails( details, encoding, url, recProj, convertIds );
            return;

        case ADDSUBCHANGE:
            loadAddSubChangeDetails( details, encoding, url, recProj, convertIds );
            return;
            
        // ADDREM encodings are only logged, so nothing from them reaches details.
        case ADDREM:
            Debug.logInfo("This very old type of multi reclassify inflator encoding will be lost: "+encoding);
            return;
            
        default:
            // config exception. Debug help is if encoding is missing in another inflator
            // perhaps is a COMMENT.
            throw new InvalidInflatorEncodingException
                ( "Could not identify multi reclassify record inflator encoding "+encoding );
        }
    }


    private static final void loadAddSubChangeDetails
        ( MultiReclassifyDetails details,
          String encoding,
          URLspec url,
          TsiDbProject recProj,
          boolean convertIds
          )
    {
        // Reads the three count-prefixed blocks in the order deflateAddSubChange writes them; when
        // convertIds is set, each resolved label id is widened with
        // AtomUtil.labelNameIdInt2LabelNameIdLong before being stored.
        RecatInflatorTokenizer tokenizer = RecatInflatorTokenizer.createInstance(encoding);
        
        int sz = tokenizer.nextInt();
        for ( int j=0; j<sz; ++j ) {
            final TsiDbLabelName labelname = loadLabelName( tokenizer.next(), url, recProj );
            final LabelNameField lnf = LabelNameField.fromLabelName(labelname);
            if ( convertIds )
                lnf.id = AtomUtil.labelNameIdInt2LabelNameIdLong(lnf.id);
            details.addAdd(lnf);
        }

        sz = tokenizer.nextInt();
        for ( int j=0; j<sz; ++j ) {
            final TsiDbLabelName labelname = loadLabelName( tokenizer.next(), url, recProj );
            // Only a flag of 1 marks the removal as from all items; any other integer means false.
            final boolean fromAllItems = tokenizer.nextInt() == 1;
            LabelNameField rem = LabelNameField.fromLabelName(labelname);
            if ( convertIds )
                rem.id = AtomUtil.labelNameIdInt2LabelNameIdLong(rem.id);
            
            details.addRemove( rem, fromAllItems );
        }

        final int csz = tokenizer.nextInt();
        for ( int i=0; i<csz; ++i ) {
            LabelNameField replacedLabel = LabelNameField.fromLabelName
                    ( loadLabelName( tokenizer.next(), url, recProj ) );
            if ( convertIds )
                replacedLabel.id = AtomUtil.labelNameIdInt2LabelNameIdLong(replacedLabel.id);
            
            // Each change is stored with a one-element replacement list, and its flag is read
            // last, after the from and to labels.
            ArrayList<LabelNameField> curReplacements = new ArrayList<>();
            LabelNameField replacementLabel =
                LabelNameField.fromLabelName
                    ( loadLabelName( tokenizer.next(), url, recProj ) );
            if ( convertIds )
                replacementLabel.id = AtomUtil.labelNameIdInt2LabelNameIdLong(replacementLabel.id);
            
            curReplacements.add(replacementLabel);
            details.addReplace( replacedLabel,
                                curReplacements,
                                tokenizer.nextInt() == 1 );
        }
    }
    
    private static final void loadEntryDetails
        ( MultiReclassifyDetails details,
          String encoding,
          URLspec url,
          TsiDbProject recProj,
          boolean convertIds
          )
    {
        // Parses by hand from index 3, just past "REE": the count runs to the first delimiter, and
        // if there is none the count stays 0 and nothing is added.
        int s = 3;
        int e = encoding.indexOf(Inflator.FIELD_DELIMITER,s);
        int sz=0;
        int i=0;
        
        if ( e != -1 )
            sz = Integer.valueOf( encoding.substring(s,e) );
        
        if ( sz != 0 ) {
            for ( ; i<sz; ++i ) {
                s = e+1;
                e = encoding.indexOf(Inflator.FIELD_DELIMITER,s);
                if ( e == -1 ) {
                    // last entry runs to the end of the encoding
                    e = encoding.length();
                    // Forces the loop to end after this id, so a count larger than the ids present
                    // stops at the string's end; e.g. "REE3", delimiter, "a" yields only a.
                    i = sz-1;
                }
                final String cur = encoding.substring(s,e);
                RsProjectEntryID pei = RsProcessor.lookupId(cur,url);
                TsiDbTractionId curentry = TsiDbAtomUtil.atoms().getId(pei);
                // Ids that do not resolve to a valid id are skipped without error.
                if ( curentry.isValid() ) {
                    details.addEntry(curentry);
                }
            }
        }
    }
    
    /**
     * Resolves a label string through RsProcessor.lookup and returns the project's label name for
     * the result's value; any exception from the lookup is rethrown as
     * InvalidInflatorEncodingException carrying the string.
     */
    static final TsiDbLabelName loadLabelName
        ( String labelStr, URLspec url, TsiDbProject recProj )
    {
        RsResponseEntry responseEntry;
        
        try {
            responseEntry = RsProcessor.lookup( labelStr,
                                                url,
                                                2,
                                                -2147483392 )
                .getResult();
        } catch ( Exception e ) {
            throw new InvalidInflatorEncodingException
                ( "Unexpected error attempting to look up label name string "+labelStr, e );
        }

        return TsiDbAtomUtil.atoms().getLabelName
            ( recProj, responseEntry.value );
    }
}
