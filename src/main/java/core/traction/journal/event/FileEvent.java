package core.traction.journal.event;

import com.bralatix.sdk.User;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
* This class is for objects representing events
* related to files (objects).
 */
public final class FileEvent
{
	//The descriptive string identifying this event
	private final String event;
	//file attached to the event
	private final String filePath;
	//Person who logged in the event
	private final User author;
	//timestamp of the event
	private final Date date;

	/**
	 * Create a new file-related event. Does not add the event
		*to the database.
	 *
		* @param event Descriptive string identifying the event
		* @param filePath  File involved in the event
		* @param author Person who logged in the event
		* @param date Timestamp
	 */
	public FileEvent(final String event, final String filePath, final User author, final Date date)
	{
		this.event = event;
		this.filePath = filePath;
		this.author = author;
		this.date = date;
	}

	@Override
	public final String toString()
	{
		// Null fields appear in the output as whatever StringUtil.join renders for null; the event
		// name always comes first.
		return this.event + ":{" + StringUtil.join(Arrays.asList(this.filePath, this.author, this.date),',') + "}";
	}

	@Override
	public final boolean equals(final Object other)
	{
		if(!(other instanceof FileEvent))
			return false;

		final FileEvent otherEvent = (FileEvent)other;

		// Every field may be null; Objects.equals treats two nulls as equal, matching hashCode
		// below.
		if (Objects.equals(this.event, otherEvent.event)
				&& Objects.equals(this.filePath, otherEvent.filePath)
				&& Objects.equals(this.author, otherEvent.author)
				&& Objects.equals(this.date, otherEvent.date)
				)
			return true;
		return false;

	}

	@Override
	public final int hashCode()
	{
		// Uses the same four fields as equals, so equal events hash alike.
		return Objects.hash(this.event, this.filePath, author, date);
	}

	/**
	* get the event id string of this event
	* @return String event Descriptive string identifying this event type
	*/
	public String getEvent()
	{
		return this.event;
	}

	/**
	* get the User who created this Event
	* @return User
	*/
	public User getAuthor()
	{
		return this.author;
	}

	/**
	 * Get the file name
	 *
	 * E.g., "/attachment/1234/myfile.txt" -> "myfile.txt"
	 *
	 * @return String  file name
	 */
	public String getFileName()
	{
		return JavaFileUtil.stripPath(this.filePath);
	}

	/**
	 * Get the full file path
	 *
	 * @see #getContainingDirectoryPath
	 *
	 * @return String  full file path
	 */
	public String getFilePath()
	{
		return this.filePath;
	}

	/**
	 * Get the parent directory
	 *
	 * E.g., "/attachment/1234/myfile.txt" -> "/attachment/1234"
	 *
	 * @see #getFilePath
	 *
	 * @return String  parent directory
	 */
	public String getContainingDirectoryPath()
	{
		return JavaFileUtil.stripLastPathComponent(this.filePath);
	}

	/**
	* get the Date corresponding to this event.
	* @return Date
	*/
	public Date getFileDate()
	{
		return this.date;
	}

}
