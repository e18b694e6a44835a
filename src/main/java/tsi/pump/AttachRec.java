package tsi.pump;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.AttachmentField;
import core.traction.sdk.file.SimpleAttachmentInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tsi.atom.TsiDbTractionId;

/**
 * Used for encoding and decoding attachment details. These details are encoded
 * as the prefix "AT" followed, for each file attachment, by:
 * <ul>
 *   <li> a string representation of the attachment number, e.g., "1", then Inflator.FIELD_DELIMITER
 *   <li> the escaped file name without its path, then Inflator.FIELD_DELIMITER
 * </ul>
 */
public final class AttachRec {

	@VisibleForTesting
    public static final String PREFIX = "AT";
    
    /**
     * Returns null for a null or empty list, never an empty string.
     */
    public static final String inflator(final List<FileData> attachments) {
    	AttachRec attachRec = createInstance(attachments);
    	return attachRec == null ? null : attachRec.deflate();
    }
    
    public static final AttachRec createInstance(final List<FileData> attachments) {
    	if (CollectionsUtil.isNullOrEmpty(attachments))
    		return null;
    	
    	List<Integer> indices = new ArrayList<Integer>(attachments.size());
    	List<String> labels   = new ArrayList<String>(attachments.size());
    	
    	for (FileData attachment : attachments) {
    		indices.add(attachment.getNumber());
    		// Only the bare file name is kept; directory parts of the path are dropped.
    		labels.add(JavaFileUtil.stripPath(attachment.getFilename()));
    	}
    	
    	return new AttachRec(indices, labels);
    }

    public static final AttachRec createInstanceForTesting(final List<Integer> indices, 
                                                         final List<String> labels) {
    	Objects.requireNonNull(indices, "indices");
    	Objects.requireNonNull(labels, "labels");
    	// The lists are read pairwise by position, so their sizes must match.
    	if (indices.size() != labels.size()) {
    		throw new IllegalArgumentException("Must have same number of indices and labels (" 
    			+ indices.size() + " != " + labels.size() + ").");
    	}
    	
    	return new AttachRec(indices, labels);
    }
    
    /**
     * Returns the decoded AttachRec from the given encoding or 
     * <code>null</code> if the encoding is <code>null</code>.
     * @param encoding the encoded String
     * @return the AttachRec corresponding to the encoding
     */
    public static AttachRec inflate(final String encoding) {
        if (encoding == null) return null;
        else {
	        Debug.journal.println("attachment encoding: ", encoding);
	        final List<Integer> indices = new ArrayList<Integer>();
	        final List<String>  labels = new ArrayList<String>();
	        
	        // Parsing starts after the prefix; the prefix itself is not checked here.
	        int s = PREFIX.length(); // position of first index
	        int e = encoding.indexOf(Inflator.FIELD_DELIMITER, s); // end of first index

	        while (e != -1) {
	            try {
	                indices.add(Integer.valueOf(encoding.substring(s, e)));
	            } catch (NumberFormatException nfe) {
	                // A non-numeric index makes the whole encoding invalid rather than being
	                // skipped.
	                throw new InvalidInflatorEncodingException("Index must be an integer", nfe);
	            }
	            
	             s = e + Inflator.FIELD_DELIMITER_LENGTH; // position of label after index
	             // deflate ends each label with a delimiter, so the trailing one normally ends the
	             // loop with e == -1.
	             e = encoding.indexOf(Inflator.FIELD_DELIMITER, s); // end of label
	
	             // Note: It is possible that the label contains a FIELD_DELIMITER within.
	
	             if (e == -1) {
	                // this is the last pair; use everything as the label name
	                e = encoding.length();
	                labels.add(unescapeFileNameCharacters(encoding.substring(s, e)));
	                // Reached only when the last label has no trailing delimiter; everything left
	                // becomes its label.
	                return new AttachRec(indices, labels);
	             } else {
	            	labels.add(unescapeFileNameCharacters(encoding.substring(s, e)));
	            	s = e + Inflator.FIELD_DELIMITER_LENGTH; // position of index after label
	            	e = encoding.indexOf(Inflator.FIELD_DELIMITER, s); // either -1 or on to the next one
	             }
	        }
	        return new AttachRec(indices, labels);
        }
    }

    /**
     * Escapes special characters so they do not prematurely delimit any part of an attachment record.
     */
    private static final String escapeFileNameCharacters(String fileName) {
    	// '&' is escaped first so that the '&' in the later escapes is not escaped again.
    	fileName = StringUtil.findReplace(fileName, "&", "&amp;"); // keep as first, in case there are other escaped characters in string!!
    	
    	fileName = StringUtil.findReplace(fileName, "[", "&#91;");
    	fileName = StringUtil.findReplace(fileName, "]", "&#93;");
    	fileName = StringUtil.findReplace(fileName, "(", "&#40;");
    	fileName = StringUtil.findReplace(fileName, ")", "&#41;");
    	fileName = StringUtil.findReplace(fileName, "'", "&#39;");
    	
    	fileName = StringUtil.findReplace(fileName, "<", "&#60;");
    	fileName = StringUtil.findReplace(fileName, ">", "&#62;");
    	return fileName;
    }
    
    /**
     * Unescapes special characters that were escaped for storage of the attachment record in the journal.
     * NOTE: The order between escaping and unescaping must be reversed!
     */
    private static final String unescapeFileNameCharacters(String fileNameFromEncoding) {
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#39;", "'");
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#41;", ")");
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#40;", "(");
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#93;", "]");
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#91;", "[");
    	
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#60;", "<");
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&#62;", ">");
    	
    	// Undone last, so "&amp;#91;" comes back as the literal text "&#91;", not "[".
    	fileNameFromEncoding = StringUtil.findReplace(fileNameFromEncoding, "&amp;", "&"); // keep as last, since we changed all amperstands to escaped ampersands first
    	return fileNameFromEncoding;
    }
    
    private AttachRec(final List<Integer> indicies, 
                    final List<String> labels) {
    	this.indices = indicies;
    	this.labels = labels;
    }
    
    private final List<Integer> indices;
    private final List<String> labels;
    
    /** @return human-readable description of this instance*/
    @Override
    public final String toString() {
    	return "Labels: " + StringUtil.join(labels, ',') + "; Indices: " + StringUtil.join(indices, ',');
    }
    
    @Override
    public final boolean equals(final Object other) {
    	if (other instanceof AttachRec) {
    		AttachRec otherRec = (AttachRec)other;
    		if (indices.equals(otherRec.indices) && labels.equals(otherRec.labels)) return true;
    		else return false;
    	} else return false;
    }
    
    @Override
    public final int hashCode() {
    	return Objects.hash(indices, labels);
    }
    
    /**
     * Returns the inflator encoding for this AttachRec.
     * @return the inflator encoding for this AttachRec.
     */
    public final String deflate() {
        // An empty record deflates to "", not to the bare prefix.
        if (indices.isEmpty()) return "";
        else {
	        final StringBuilder ret = new StringBuilder(PREFIX);
	        
	        int sz = indices.size();
	        for (int i=0; i<sz; ++i) {
	            ret.append(indices.get(i).toString());
	            ret.append(Inflator.FIELD_DELIMITER);
	            ret.append(escapeFileNameCharacters(labels.get(i)));
	            ret.append(Inflator.FIELD_DELIMITER);
	        }
	        return ret.toString();
        }
    }
    
    public final Set<SimpleAttachmentInfo> getAttachmentInfos(final TsiDbTractionId entryId) {
        final int sz = indices.size();
    	// Keeps entry order; an attachment repeated with the same id and name appears once.
    	final Set<SimpleAttachmentInfo> ret = new LinkedHashSet<SimpleAttachmentInfo>();
    	for (int i=0; i<sz; ++i) {
    		final int attachIndex = indices.get(i);
    		final String attachName = labels.get(i);
    		final TractionId_ attachId = entryId.getAttachmentId(attachIndex);
    		ret.add(new SimpleAttachmentInfo(attachId, attachName));
    	}
    	return ret;
    }
    
    /** WARNING: does not set EntryFields values. */
    public final List<AttachmentField> getAttachmentFields() {
    	final int sz = indices.size();
    	final List<AttachmentField> ret = new ArrayList<AttachmentField>(sz);
    	for (int i=0; i<sz; ++i) {
    		final AttachmentField field = new AttachmentField();
    		field.number=indices.get(i);
    		field.fileName=labels.get(i);
    		ret.add(field);
    	}
    	return ret;
    }
    
    /**
     * Checks only the indices, not the labels.
     */
    public final boolean isEmpty() {
    	// Labels are not checked, because every constructor path keeps the two lists the same
    	// size.
    	return (indices.isEmpty());
    }
}
