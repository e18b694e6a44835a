/*
 * Immutable record of one file event (type, file path, author and date) with value equality over
 * all four fields, so two events built from equal arguments compare equal and hash alike. The name
 * and directory getters derive their parts from the stored path through JavaFileUtil on each call
 * instead of storing them.
 */
package core.traction.journal.event;

import com.bralatix.sdk.User;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public final class FileEvent {
	private final String event;
	private final String filePath;
	private final User  author;
	private final Date  date;
	
    public FileEvent (String event, String filePath, User author, Date date) {
        this.event = event;
        this.filePath = filePath;
        this.author = author;
        this.date = date;
    }
    
    @Override public final String toString() {
    	// Prints the event type, then the path, author and date joined by StringUtil.join with ','
    	// as separator inside braces, each part in its own string form.
    	return event + ":{" + StringUtil.join (Arrays.asList(filePath, author, date), ',') + "}";
    }
    
    @Override public final boolean equals (Object other) {
		// instanceof also rejects null; because the class is final, no subclass can make equality
		// asymmetric.
		if (!(other instanceof FileEvent)) {
			return false; 
		}
		FileEvent otherEvent = (FileEvent) other;

		if (Objects.equals (this.event, 	   otherEvent.event)
				&& Objects.equals (this.filePath,  otherEvent.filePath)
				&& Objects.equals (this.author,    otherEvent.author)
				&& Objects.equals (this.date,      otherEvent.date)) {
			return true;
		}
		
		return false;
    }
    
    @Override public final int hashCode() {
    	return Objects.hash(this.event, this.filePath, this.author, this.date);
    }
    
    public String getEvent()  { return event; }    
    public User   getAuthor() { return author; }        
    public String getFileName() { 
    	return JavaFileUtil.stripPath (filePath); 
    }
    public String getFilePath() { return filePath; }
    
    public String getContainingDirectoryPath() { 
    	return JavaFileUtil.stripFile (filePath); 
    }
    
    public Date	  getFileDate() { return date; }
}
