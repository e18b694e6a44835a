/*
 * Value holder describing a move of a file or directory: the event type string, source and
 * destination paths, a directory flag, the author and a date, all set once in the constructor and
 * read through getters.
 */
package core.traction.journal.event;

import com.bralatix.sdk.User;

import java.util.Date;

public class FileMoveEvent {
	private final String	event;
	private final String	sourceFilePath;
	private final String	destinationFilePath;
	/**
	 * True when the moved item is a directory rather than a single file.
	 */
	private final boolean	isDirectory;
	private final User 		author;
	private final Date 		date;
	    
    public FileMoveEvent (String event, String sourceFilePath, String destinationFilePath, 
    		boolean isDirectory, User author, Date date) {
        this.event = event;
        this.sourceFilePath = sourceFilePath;
        this.destinationFilePath = destinationFilePath;
        this.isDirectory = isDirectory;
        this.author = author;
        this.date = date;
    }

    public String getEvent() { return event; }    
    public User getAuthor() { return author; }        
    public String getSourceFilePath()      { return sourceFilePath; }        
    public String getDestinationFilePath() { return destinationFilePath; }
    public boolean isDirectory() { return isDirectory; }
    /**
     * Returns the same Date object that was passed to the constructor.
     */
    public Date	  getFileDate() { return date; }
}
