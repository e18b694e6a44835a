/*
 * Represents a 'directory_create' file event whose source is the new directory's path, which is
 * handed unchanged to FileEvent. The directory itself is loaded through the inherited getTarget.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;

/**
 * 'directory_create' event, notifying the creation of a directory.
 */
public class DirectoryCreateEvent extends FileEvent
{
    public DirectoryCreateEvent(Context context, EventContext eventContext, String path)
    {
        super(context, eventContext, path);
    }

    @Override
    public String getEventType()
    {
        return Event.DIRECTORY_CREATE;
    }

    public File getEditedFile(CJournalRequest jreq)
    {
        return getTarget(jreq);
    }
}
