package tsi.pump;

public class Inflator {
    
    /**
     * The character used to delimit parts of encoded details. 
     */
    public static final String FIELD_DELIMITER = ((Character) (char) 27).toString();
    /**
     * The delimiter is the single char 27, so this length is 1.
     */
    public static final int FIELD_DELIMITER_LENGTH = FIELD_DELIMITER.length();

    /**
     * The type of encoded details returned from <code>getEncodingType()</code>. 
     */
    public enum Type {
        /** The encoded details could not be identified. */
        UNDEFINED(0),
        /** Encoded attachments details. */
        ATTACHMENT(1),
        /** Encoded data for a single label reclassification. */
        SINGLE_RECAT(2),
        /** Encoded data for multiple label reclassification. */
        MULTI_RECAT(3);
        
        public final int code;
        
        Type(int code) {
            this.code = code;
        }
    }
    
    /**
     * Returns the encoding type of the given encoded String as one of the following:
     * UNDEFINED | ATTACHMENT | SINGLE_RECAT | MULTI_RECAT.
     * @param encoding the encoded String
     * @return the type of encoding as a Type value
     */
    public static Type getEncodingType(final String encoding) {
        if (encoding == null) return Type.UNDEFINED;
        
        // Tested before the "RS" and "RE" prefixes, so the order of these checks decides overlaps.
        if (encoding.startsWith(AttachRec.PREFIX)) {
            return Type.ATTACHMENT;
        } else if (encoding.startsWith(MultiRecatRec.PREFIX)) {
            return Type.MULTI_RECAT;
        } else if (encoding.startsWith("RS")) {
            return Type.SINGLE_RECAT;
        } else {
            return Type.UNDEFINED;
        }
    }

    /**
     * Constructs a special reclassify URL String for the specified inflator encoding.
     * @param encoding the encoded reclassify details
     * @return the special reclassify URL String
     */
    public static String makeRS(final String encoding) {
        return "[[/Rec1z1Rec " + encoding + "]]";
    }
}
