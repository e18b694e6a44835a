package core.traction.sdk;

import com.bralatix.sdk.TractionException;

/**
 * See the existing TractionException class documentation for details on
 * Exception classes and throwing them on the server.
 */
public class CustomLabelActionFormatException extends TractionException {

    /** Generated serialVersionUID. */
    private static final long serialVersionUID = -467332091067546295L;

    /**
     * Codes for which field was malformed, returned by getField.
     */
    public static final int FIELD_NAME = 1;
    public static final int FIELD_ADDS = 2;
    public static final int FIELD_REMS = 3;

    private int field;

    /** Constructor. */
    public CustomLabelActionFormatException(String msg, int field) {
        // Uses the same level 3 that AuthenticationException_ passes to its base.
        super(msg, 3);
        this.field = field;
    }

    public final int getField() {
        return field;
    }
}
