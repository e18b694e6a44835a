package core.traction.event;

import com.bralatix.sdk.props.GetProperty;

import java.util.Map;

/**
 * Base of messages carried over WebSocket, addressed to one user or to all authenticated users.
 */
public class MessageEvent implements GetProperty {
    
    
    /**
     * Name of the event
     */
    private String name;
    
    
    /**
     * Id of the recipient user, or -2 to broadcast to all authenticated users
     */
    private int userid;
    
    
    /**
     * Map of properties where the key is the name of the property
     */
    private Map<String, String> data;
    
    
    /**
     * Constructor which initializes state
     * 
     * @param name the name of the event
     * @param userid the id of the recipient user, or -2 to broadcast to all authenticated users
     * @param data map of properties
     */
    protected MessageEvent(String name, int userid, Map<String, String> data) {
        this.name = name;
        this.userid = userid;
        this.data = data;
    }
    
    
    /**
     * @return the id of the user this message is being sent to
     */
    public int getRecipientUserId() {
        return this.userid;
    }
    
    
    /**
     * @param userid the id of the desired recipient
     * @return TRUE if this message can be consumed by the specified user
     */
    public boolean isForUser(int userid) {
        // -2 matches every user id, so broadcast messages pass for any recipient.
        return this.userid == userid || this.userid == -2;
    }
    
    
    @Override
    public String getName() {
        return this.name;
    }


    @Override
    public String getProperty(String key) {
        // With no data map every key reads as null.
        return this.data != null ? this.data.get(key) : null;
    }


    @Override
    public String[] getPropertyNames() {
        // Returns an empty array rather than null when there is no data.
        return this.data != null ? this.data.keySet().toArray(new String[0]) : new String[0];
    }

}
