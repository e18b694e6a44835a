/*
 * Value holder for one journal entry event: an event type string, the traction id it concerns, the
 * author and a date, each set once in the constructor and read back through getters.
 */
package core.traction.journal.event;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

import java.util.Date;

public class EntryEvent {
	private final String event;
	private final TractionId id;
	private final User  author;
	private final Date  date;
	    
    public EntryEvent (String event, TractionId id, User author, Date date) {
        this.event = event;
        this.id = id;
        this.author = author;
        this.date = date;
    }

    public String getEvent() { return event; }    
    public User getAuthor() { return author; }        
    public TractionId getTractionId() { return id; }
    public Date getEntryDate() { return date; }
}
