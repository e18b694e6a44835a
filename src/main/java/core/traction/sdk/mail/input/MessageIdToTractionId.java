package core.traction.sdk.mail.input;

import com.bralatix.sdk.EmailHeader;
import com.bralatix.sdk.TractionId;

/**
 * An individual mapping of an email Message-ID to a created Traction object ID.  
 */
public final class MessageIdToTractionId {
    private final EmailHeader header;
    private final TractionId id;
    
    /**
     * Both values are stored as given; neither is checked for null.
     */
    public MessageIdToTractionId(EmailHeader header, TractionId id) {
        this.header = header;
        this.id = id;
    }

    public TractionId getId() {
        return id;
    }
    
    public EmailHeader getHeader() {
        return header;
    }
}
