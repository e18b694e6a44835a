package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;

/**
 * Event that is generated when a directory or file is moved.
 * 
 * 
 */
public class FileMoveEvent
    extends FileEvent
{
  private final boolean isDirectory;

  private final String destinationFilePath;

  /**
   * Construct a new file event. This is only called by the event system.
   */
  public FileMoveEvent(Context context,
                       EventContext eventContext,
                       String sourceFilePath,
                       String destinationFilePath,
                       boolean isDirectory)
  {
    // The source path becomes the event source, so getPath and getTarget refer to the old
    // location.
    super(context, eventContext, sourceFilePath);

    // The destination is kept separately; it is not loaded or checked here.
    this.destinationFilePath = destinationFilePath;
    this.isDirectory = isDirectory;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.event.Event#getEventType()
   */
  @Override
  public String getEventType()
  {
    return "file_move";
  }

  public final String getDestinationPath()
  {
    return destinationFilePath;
  }

  public final boolean isDirectory()
  {
    return isDirectory;
  }
}
